<#-- End of every report page. -->
<div class="footer">${dp.getString("footer.message")}</div>
</body>
</html>
