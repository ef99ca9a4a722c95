// 隐藏广告与浮窗，页面适配手机宽度
document.querySelectorAll('.ad, .ads, .float, iframe').forEach(function (e) { e.style.display = 'none'; });
document.body.style.minWidth = '0';
