[#-- Audit log entries of one device of the devices report; data: DEVICE_REPORT{slug, auditEntries[{timestamp, eventType, text, deviceOperatorName}]}, TODAY, CRUMBS[{path, name}], brandCompanyShort --]
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Log entries of device ${DEVICE_REPORT.slug!}</title>
</head>
<body>
<p>[#list CRUMBS as crumb]<a href="${crumb.path}">${crumb.name}</a>[#sep] &gt; [/#list]</p>
<h1>Log entries of device ${DEVICE_REPORT.slug!}</h1>
<table border="1">
<tr><th>Time</th><th>Event</th><th>Text</th><th>Operator</th></tr>
[#list DEVICE_REPORT.auditEntries as entry]
<tr><td>${(entry.timestamp?datetime)!}</td><td>${entry.eventType!}</td><td>${entry.text!}</td><td>${entry.deviceOperatorName!}</td></tr>
[/#list]
</table>
<p>Generated ${TODAY?datetime} by ${brandCompanyShort!}</p>
</body>
</html>
