// Keeps the results page scrolled to the newest output while it loads.
var autoScroll = setInterval(function () {
	if (document.body)
		window.scrollTo(0, document.body.scrollHeight);
}, 100);
window.addEventListener('load', function () {
	clearInterval(autoScroll);
});
