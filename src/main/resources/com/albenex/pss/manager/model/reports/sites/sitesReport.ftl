[#-- Sites report; data: SITES_REPORT{startTime, endTime, totalHours, siteReports[{siteName, hours, bytes}]}, TODAY, JOB, CRUMBS[{path, name}], brandCompanyShort --]
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Sites report</title>
</head>
<body>
<p>[#list CRUMBS as crumb]<a href="${crumb.path}">${crumb.name}</a>[#sep] &gt; [/#list]</p>
<h1>Sites report</h1>
<p>${JOB.name!}: ${(SITES_REPORT.startTime?datetime)!} - ${(SITES_REPORT.endTime?datetime)!} (${SITES_REPORT.totalHours} hours)</p>
<table border="1">
<tr><th>Site Name</th><th>Online</th><th>Offline</th><th>Bytes</th></tr>
[#list SITES_REPORT.siteReports as site]
<tr><td>${site.siteName!}</td><td>${site.hours}</td><td>${SITES_REPORT.totalHours - site.hours}</td><td>${site.bytes?c}</td></tr>
[/#list]
</table>
<p>Generated ${TODAY?datetime} by ${brandCompanyShort!}</p>
</body>
</html>
