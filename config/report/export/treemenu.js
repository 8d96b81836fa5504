// Tree menu of the table of contents. Each entry is written as a link that opens its page in the
// named frame; the leading spaces of an entry's name give its depth. put() marks the selected entry.
var tree = {
  add: function (expanded, name, target, url, tip) { tree.entry(name, target, url, tip, false); },
  put: function (expanded, name, target, url, tip) { tree.entry(name, target, url, tip, true); },
  entry: function (name, target, url, tip, selected) {
    var text = name.replace(/^ +/, "");
    var depth = name.length - text.length;
    document.write('<div class="treemenu-item' + (selected ? ' treemenu-selected' : '') +
                   '" style="padding-left:' + depth + 'em"><a href="' + tree.escape(url) +
                   '" target="' + tree.escape(target) + '" title="' + tree.escape(tip) + '">' +
                   tree.escape(text) + '</a></div>');
  },
  escape: function (s) {
    return String(s).replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;").replace(/"/g, "&quot;");
  }
};
