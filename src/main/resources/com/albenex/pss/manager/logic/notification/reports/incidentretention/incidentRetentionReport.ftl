[#-- Incidents of one owner that are due for deletion; data: username, incidents[{scheduledDeletionTime, label, id}] --]
The following incidents owned by ${username} are scheduled for deletion:
[#list incidents as incident]
- ${incident.id} ${incident.label}: ${incident.scheduledDeletionTime}
[/#list]
