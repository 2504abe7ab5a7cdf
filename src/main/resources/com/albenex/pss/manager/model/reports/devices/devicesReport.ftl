[#-- Devices report summary; data: DEVICES_REPORT{startTime, endTime, deviceReports[{slug, deviceSerial, filename, analysis}], analysis, operatorsReport.operatorReports[{operatorId, operatorName}]}, UTIL, TODAY, JOB, CRUMBS[{path, name}], brandCompanyShort --]
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Devices report</title>
</head>
<body>
<p>[#list CRUMBS as crumb]<a href="${crumb.path}">${crumb.name}</a>[#sep] &gt; [/#list]</p>
<h1>Devices report</h1>
<p>${JOB.name!}: ${(DEVICES_REPORT.startTime?datetime)!} - ${(DEVICES_REPORT.endTime?datetime)!}</p>
<table border="1">
<tr><th>Device</th><th>Serial</th><th>Field trips</th><th>Time in field</th><th>Time recording</th><th>Time idle</th><th>User stops</th><th>Time lost, no battery</th><th>Time lost, no video</th><th>Time lost, media full</th><th>Time lost, other</th><th>Time with low battery</th><th>Log</th></tr>
[#list DEVICES_REPORT.deviceReports as dr]
[#assign a = dr.analysis]
<tr><td><a href="device_${dr.filename}.html">${dr.slug!}</a></td><td>${dr.deviceSerial!}</td><td>${a.fieldTripCount}</td><td>${UTIL.hourPeriod(a.timeInField / 3600000)}</td><td>${UTIL.hourPeriod(a.timeRecording / 3600000)}</td><td>${UTIL.hourPeriod(a.timeLostDeviceIdle / 3600000)}</td><td>${a.userStops}</td><td>${UTIL.hourPeriod(a.timeLostNoBattery / 3600000)}</td><td>${UTIL.hourPeriod(a.timeLostNoVideo / 3600000)}</td><td>${UTIL.hourPeriod(a.timeLostMediaFull / 3600000)}</td><td>${UTIL.hourPeriod(a.timeLostOther / 3600000)}</td><td>${UTIL.hourPeriod(a.timeWithLowBattery / 3600000)}</td><td><a href="logs_${dr.filename}.html">Log entries</a></td></tr>
[/#list]
[#assign a = DEVICES_REPORT.analysis]
<tr><th>All devices</th><td></td><td>${a.fieldTripCount}</td><td>${UTIL.hourPeriod(a.timeInField / 3600000)}</td><td>${UTIL.hourPeriod(a.timeRecording / 3600000)}</td><td>${UTIL.hourPeriod(a.timeLostDeviceIdle / 3600000)}</td><td>${a.userStops}</td><td>${UTIL.hourPeriod(a.timeLostNoBattery / 3600000)}</td><td>${UTIL.hourPeriod(a.timeLostNoVideo / 3600000)}</td><td>${UTIL.hourPeriod(a.timeLostMediaFull / 3600000)}</td><td>${UTIL.hourPeriod(a.timeLostOther / 3600000)}</td><td>${UTIL.hourPeriod(a.timeWithLowBattery / 3600000)}</td><td></td></tr>
</table>
<h2>Operators</h2>
<table border="1">
<tr><th>Operator</th><th>Field trips</th><th>Time in field</th><th>Time recording</th></tr>
[#list DEVICES_REPORT.operatorsReport.operatorReports as opr]
<tr><td><a href="operator_${opr.operatorId?c}.html">${opr.operatorName!}</a></td><td>${opr.analysis.fieldTripCount}</td><td>${UTIL.hourPeriod(opr.analysis.timeInField / 3600000)}</td><td>${UTIL.hourPeriod(opr.analysis.timeRecording / 3600000)}</td></tr>
[/#list]
</table>
<p>Generated ${TODAY?datetime} by ${brandCompanyShort!}</p>
</body>
</html>
