// A div layer that shows the title of the element under the mouse next to it,
// once VisibleDivLayer() has made the layer visible.
var divLayerVisible = false;
var divLayer = null;

function VisibleDivLayer() {
	divLayerVisible = true;
}

document.addEventListener('mousemove', function (event) {
	if (!divLayer) {
		divLayer = document.createElement('div');
		divLayer.style.cssText = 'position:absolute;display:none;padding:2px 6px;border:1px solid #888;background:#FFFFE0;font-size:small';
		document.body.appendChild(divLayer);
	}
	var title = event.target.getAttribute ? event.target.getAttribute('title') : null;
	divLayer.style.display = divLayerVisible && title ? 'block' : 'none';
	divLayer.textContent = title;
	divLayer.style.left = (event.pageX + 12) + 'px';
	divLayer.style.top = (event.pageY + 12) + 'px';
});
