[#-- Transcript of an incident clip, rendered to PDF (XHTML; values come HTML-escaped); data: stylesheet, metadataTableHeaderMain, metadataContents[{fieldName, value}], transcriptionHeaderMain, transcriptionHeaderTime, transcriptionHeaderSpeaker, transcriptionHeaderText, transcriptionContents[{time, speaker, text}] --]
<!DOCTYPE html PUBLIC "-//OPENHTMLTOPDF//DOC XHTML Character Entities Only 1.0//EN" "">
<html>
<head>
<meta charset="UTF-8" />
<title>${transcriptionHeaderMain}</title>
<style>${stylesheet}</style>
</head>
<body>
[#if metadataContents?has_content]
<h2>${metadataTableHeaderMain}</h2>
<table>
[#list metadataContents as row]
<tr><td>${row.fieldName}</td><td>${row.value}</td></tr>
[/#list]
</table>
[/#if]
<h2>${transcriptionHeaderMain}</h2>
<table>
<tr><th>${transcriptionHeaderTime}</th><th>${transcriptionHeaderSpeaker}</th><th>${transcriptionHeaderText}</th></tr>
[#list transcriptionContents as row]
<tr><td>${row.time}</td><td>${row.speaker!}</td><td>${row.text!}</td></tr>
[/#list]
</table>
</body>
</html>
