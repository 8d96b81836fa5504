<#-- Pieces shared by the report pages. Each page template imports this file as "m"; the data
     model of a page is dp (the section's data provider) and section (the report section). -->

<#-- The section's heading and description. -->
<#macro heading>
<h2 id="${section.getId()}">${section.getHeading()!}</h2>
<#if section.getDescription()??><p class="description">${section.getDescription()}</p></#if>
</#macro>

<#-- A table of the data provider (ReportTableProvider), with the column descriptions as tips. -->
<#macro table key>
<#local t = dp.getTable(key)!>
<#if t?has_content>
<table class="data">
<tr><#list t.getColumns() as c><th<#if c.hasDescription()> title="${c.getDescription()?html}"</#if>>${c.getName()!}</th></#list></tr>
<#list t.getRows() as r>
<tr><#list r.getCells() as cell><td class="<#if cell.getColumn().isRightAligned()>right<#elseif cell.getColumn().isCenterAligned()>center<#else>left</#if>">${cell.getValue()!}</td></#list></tr>
</#list>
<#if t.hasFooter()><tr class="footer"><#list t.getColumns() as c><td>${c.getFooter()!}</td></#list></tr></#if>
</table>
</#if>
</#macro>

<#-- A chart (the link holds the whole image tag). -->
<#macro chart key>
<#local c = dp.getLink(key)!>
<#if c?has_content><div class="chart">${c}</div></#if>
</#macro>

<#-- A link to the CSV export of a table. -->
<#macro export key>
<#local e = dp.getLink(key)!>
<#if e?has_content><p class="export"><a href="${e}"><img src="${dp.getLink("export.gif")!}" alt=""> ${dp.getText("Report.export")}</a></p></#if>
</#macro>

<#-- One line of a list of values: the label's text key and the value's string key. -->
<#macro value label key>
<tr><th>${dp.getText(label)}</th><td>${dp.getString(key)!}</td></tr>
</#macro>
