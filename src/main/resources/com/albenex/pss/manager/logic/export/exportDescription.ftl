<#-- Default description of an incident export; data: incident{signature, name, owner, created, ...}, profile (may be null) -->
Incident ${incident.signature!}<#if incident.name?has_content> ${incident.name}</#if>
