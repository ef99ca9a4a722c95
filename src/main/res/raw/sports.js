// 滚动到打卡表单并聚焦第一个输入框
var f = document.querySelector('form');
if (f) { f.scrollIntoView(); var i = f.querySelector('input'); if (i) i.focus(); }
