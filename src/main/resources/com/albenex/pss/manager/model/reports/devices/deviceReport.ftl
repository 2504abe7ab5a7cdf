[#-- One device of the devices report; data: DEVICE_REPORT{slug, deviceSerial, filename, startTime, endTime, batteryFailCount, analysis, periods[{startTime, endTime, state, duration}], inFieldPeriods[{startTime, endTime, operatorName, duration}]}, UTIL, TODAY, JOB, CRUMBS[{path, name}], brandCompanyShort --]
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Device ${DEVICE_REPORT.slug!}</title>
</head>
<body>
<p>[#list CRUMBS as crumb]<a href="${crumb.path}">${crumb.name}</a>[#sep] &gt; [/#list]</p>
<h1>Device ${DEVICE_REPORT.slug!}</h1>
[#assign a = DEVICE_REPORT.analysis]
<p>Serial ${DEVICE_REPORT.deviceSerial!}; ${(DEVICE_REPORT.startTime?datetime)!} - ${(DEVICE_REPORT.endTime?datetime)!}; field trips ${a.fieldTripCount}; time in field ${UTIL.hourPeriod(a.timeInField / 3600000)}; time recording ${UTIL.hourPeriod(a.timeRecording / 3600000)}; battery failures ${DEVICE_REPORT.batteryFailCount}; <a href="logs_${DEVICE_REPORT.filename}.html">Log entries</a></p>
<h2>Field trips</h2>
<table border="1">
<tr><th>Start</th><th>End</th><th>Operator</th><th>Duration</th></tr>
[#list DEVICE_REPORT.inFieldPeriods as trip]
<tr><td>${(trip.startTime?datetime)!}</td><td>${(trip.endTime?datetime)!}</td><td>${trip.operatorName!}</td><td>${UTIL.hourPeriod(trip.duration / 3600000)}</td></tr>
[/#list]
</table>
<h2>Periods</h2>
<table border="1">
<tr><th>Start</th><th>End</th><th>State</th><th>Duration</th></tr>
[#list DEVICE_REPORT.periods as p]
<tr><td>${(p.startTime?datetime)!}</td><td>${(p.endTime?datetime)!}</td><td>${p.state!}</td><td>${UTIL.hourPeriod(p.duration / 3600000)}</td></tr>
[/#list]
</table>
<p>Generated ${TODAY?datetime} by ${brandCompanyShort!}</p>
</body>
</html>
