[#-- One operator of the devices report; data: OPERATOR_REPORT{operatorName, analysis, inFieldPeriods[{startTime, endTime, deviceName, deviceSerial, duration}]}, UTIL, TODAY, CRUMBS[{path, name}], brandCompanyShort --]
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Operator ${OPERATOR_REPORT.operatorName!}</title>
</head>
<body>
<p>[#list CRUMBS as crumb]<a href="${crumb.path}">${crumb.name}</a>[#sep] &gt; [/#list]</p>
<h1>Operator ${OPERATOR_REPORT.operatorName!}</h1>
[#assign a = OPERATOR_REPORT.analysis]
<p>Field trips ${a.fieldTripCount}; time in field ${UTIL.hourPeriod(a.timeInField / 3600000)}; time recording ${UTIL.hourPeriod(a.timeRecording / 3600000)}; time idle ${UTIL.hourPeriod(a.timeLostDeviceIdle / 3600000)}</p>
<table border="1">
<tr><th>Start</th><th>End</th><th>Device</th><th>Serial</th><th>Duration</th></tr>
[#list OPERATOR_REPORT.inFieldPeriods as trip]
<tr><td>${(trip.startTime?datetime)!}</td><td>${(trip.endTime?datetime)!}</td><td>${trip.deviceName!}</td><td>${trip.deviceSerial!}</td><td>${UTIL.hourPeriod(trip.duration / 3600000)}</td></tr>
[/#list]
</table>
<p>Generated ${TODAY?datetime} by ${brandCompanyShort!}</p>
</body>
</html>
