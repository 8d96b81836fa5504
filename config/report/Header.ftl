<#-- Start of every report page: the page head and the report's title. -->
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${dp.getString("header.title1")} - ${dp.getString("header.title2")}</title>
<link rel="stylesheet" type="text/css" href="${dp.getLink("report.css")!}">
<link rel="stylesheet" type="text/css" media="print" href="${dp.getLink("print.css")!}">
</head>
<body>
<div class="header"><img src="${dp.getLink("report-logo")!}" alt=""><h1>${dp.getString("header.title1")}: ${dp.getString("header.title2")}</h1></div>
