/*
 * Canvas0815: draws a movable, resizable element (QR code, signature image or text) over a page canvas.
 * Options: canvasElementId, backgroundImageSrc, qrCodeImageSrc (the movable image) or textOverlay {text, footerText},
 * staticOverlays [{kind: 'image'|'text', placement: {x, y, sizeX, sizeY}, imageSrc, text, footer}], onChange(rect), debug.
 * Rectangles are in canvas pixels from the top left: {x, y, sizeX, sizeY}.
 */
window.Canvas0815 = window.Canvas0815 || (function () {
    var HANDLE = 10, MIN_SIZE = 16;

    function loadImage(src, onload) {
        if (!src) return null;
        var img = new Image();
        img.onload = onload;
        img.src = src;
        return img;
    }

    function drawText(ctx, text, footer, r) {
        var lines = String(text || '').split('\n');
        var footerLines = footer ? 0.7 : 0;
        var size = r.sizeY / (lines.length + footerLines) / 1.2;
        ctx.save();
        ctx.fillStyle = '#000';
        ctx.textBaseline = 'top';
        ctx.font = size + 'px sans-serif';
        var widest = Math.max.apply(null, lines.map(function (l) { return ctx.measureText(l).width; }));
        if (widest > r.sizeX) { size = size * r.sizeX / widest; ctx.font = size + 'px sans-serif'; }
        lines.forEach(function (l, i) { ctx.fillText(l, r.x, r.y + i * size * 1.2); });
        if (footer) {
            ctx.fillStyle = '#555';
            ctx.font = (size * 0.6) + 'px sans-serif';
            ctx.fillText(footer, r.x, r.y + lines.length * size * 1.2, r.sizeX);
        }
        ctx.restore();
    }

    function Canvas0815(options) {
        var self = this;
        this.options = options || {};
        this.canvas = document.getElementById(this.options.canvasElementId);
        this.ctx = this.canvas.getContext('2d');
        this.rect = null;
        this.explicitRect = false;
        var redraw = function () { self.draw(); };
        this.background = loadImage(this.options.backgroundImageSrc, redraw);
        this.image = loadImage(this.options.qrCodeImageSrc, function () {
            if (!self.explicitRect) self.rect = self.defaultRect();
            self.draw();
        });
        this.text = this.options.textOverlay || null;
        this.overlays = (this.options.staticOverlays || []).map(function (o) {
            return {data: o, image: o.kind === 'image' ? loadImage(o.imageSrc, redraw) : null};
        });
        this.rect = this.defaultRect();
        this.canvas.style.touchAction = 'none';
        this.canvas.addEventListener('pointerdown', function (e) { self.onDown(e); });
        this.canvas.addEventListener('pointermove', function (e) { self.onMove(e); });
        this.canvas.addEventListener('pointerup', function (e) { self.onUp(e); });
        this.canvas.addEventListener('pointercancel', function (e) { self.onUp(e); });
        this.draw();
    }

    Canvas0815.prototype.defaultRect = function () {
        var w = this.canvas.width, h = this.canvas.height;
        if (this.text) return {x: w * 0.1, y: h * 0.8, sizeX: w * 0.4, sizeY: h * 0.06};
        var img = this.image, ratio = img && img.naturalWidth ? img.naturalHeight / img.naturalWidth : 1;
        var sizeX = ratio === 1 ? Math.min(w, h) / 7 : w * 0.3;
        return this.clamp({x: w - sizeX - w * 0.05, y: h * 0.03, sizeX: sizeX, sizeY: sizeX * ratio});
    };

    Canvas0815.prototype.clamp = function (r) {
        var w = this.canvas.width, h = this.canvas.height;
        var sizeX = Math.min(Math.max(r.sizeX, MIN_SIZE), w), sizeY = Math.min(Math.max(r.sizeY, MIN_SIZE), h);
        return {
            x: Math.min(Math.max(r.x, 0), w - sizeX),
            y: Math.min(Math.max(r.y, 0), h - sizeY),
            sizeX: sizeX, sizeY: sizeY
        };
    };

    Canvas0815.prototype.draw = function () {
        var ctx = this.ctx, c = this.canvas, r = this.rect;
        ctx.clearRect(0, 0, c.width, c.height);
        if (this.background && this.background.complete) ctx.drawImage(this.background, 0, 0, c.width, c.height);
        this.overlays.forEach(function (o) {
            var p = o.data.placement;
            if (o.image && o.image.complete) ctx.drawImage(o.image, p.x, p.y, p.sizeX, p.sizeY);
            else if (o.data.kind === 'text') drawText(ctx, o.data.text, o.data.footer, p);
        });
        if (this.text) drawText(ctx, this.text.text, this.text.footerText, r);
        else if (this.image && this.image.complete) {
            // Small QR images are scaled up without blurring their modules.
            ctx.imageSmoothingEnabled = this.image.naturalWidth >= r.sizeX;
            ctx.drawImage(this.image, r.x, r.y, r.sizeX, r.sizeY);
            ctx.imageSmoothingEnabled = true;
        }
        ctx.save();
        ctx.strokeStyle = '#2185d0';
        ctx.lineWidth = 1;
        ctx.setLineDash([4, 3]);
        ctx.strokeRect(r.x, r.y, r.sizeX, r.sizeY);
        ctx.setLineDash([]);
        ctx.fillStyle = '#2185d0';
        this.corners().forEach(function (p) { ctx.fillRect(p.x - HANDLE / 2, p.y - HANDLE / 2, HANDLE, HANDLE); });
        ctx.restore();
        if (this.options.debug) console.log('Canvas0815 rect', JSON.stringify(r));
    };

    Canvas0815.prototype.corners = function () {
        var r = this.rect;
        return [{x: r.x, y: r.y, c: 'nw'}, {x: r.x + r.sizeX, y: r.y, c: 'ne'},
            {x: r.x, y: r.y + r.sizeY, c: 'sw'}, {x: r.x + r.sizeX, y: r.y + r.sizeY, c: 'se'}];
    };

    Canvas0815.prototype.toCanvas = function (e) {
        var b = this.canvas.getBoundingClientRect();
        return {x: (e.clientX - b.left) * this.canvas.width / b.width, y: (e.clientY - b.top) * this.canvas.height / b.height};
    };

    Canvas0815.prototype.hit = function (p) {
        var scale = this.canvas.width / (this.canvas.getBoundingClientRect().width || this.canvas.width);
        var reach = HANDLE * Math.max(scale, 1), r = this.rect;
        var corner = this.corners().filter(function (c) { return Math.abs(c.x - p.x) <= reach && Math.abs(c.y - p.y) <= reach; })[0];
        if (corner) return corner.c;
        return p.x >= r.x && p.x <= r.x + r.sizeX && p.y >= r.y && p.y <= r.y + r.sizeY ? 'move' : null;
    };

    Canvas0815.prototype.onDown = function (e) {
        var p = this.toCanvas(e), mode = this.hit(p);
        if (!mode) return;
        e.preventDefault();
        this.drag = {mode: mode, start: p, rect: Object.assign({}, this.rect)};
        try { this.canvas.setPointerCapture(e.pointerId); } catch (err) { /* pointer already gone */ }
    };

    Canvas0815.prototype.onMove = function (e) {
        var p = this.toCanvas(e);
        if (!this.drag) {
            var mode = this.hit(p);
            this.canvas.style.cursor = mode === 'move' ? 'move' : mode === 'nw' || mode === 'se' ? 'nwse-resize' : mode ? 'nesw-resize' : 'default';
            return;
        }
        var d = this.drag, s = d.rect, dx = p.x - d.start.x, dy = p.y - d.start.y;
        if (d.mode === 'move') {
            this.rect = this.clamp({x: s.x + dx, y: s.y + dy, sizeX: s.sizeX, sizeY: s.sizeY});
        } else {
            var west = d.mode.charAt(1) === 'w', north = d.mode.charAt(0) === 'n';
            var sizeX = Math.max(MIN_SIZE, s.sizeX + (west ? -dx : dx));
            var sizeY = Math.max(MIN_SIZE, s.sizeY + (north ? -dy : dy));
            // Images keep their proportions, text boxes do not.
            if (!this.text) sizeY = sizeX * s.sizeY / s.sizeX;
            var x = west ? s.x + s.sizeX - sizeX : s.x, y = north ? s.y + s.sizeY - sizeY : s.y;
            if (x < 0 || y < 0 || x + sizeX > this.canvas.width || y + sizeY > this.canvas.height) return;
            this.rect = {x: x, y: y, sizeX: sizeX, sizeY: sizeY};
        }
        this.draw();
    };

    Canvas0815.prototype.onUp = function (e) {
        if (!this.drag) return;
        this.drag = null;
        if (this.canvas.hasPointerCapture(e.pointerId)) this.canvas.releasePointerCapture(e.pointerId);
        if (this.options.onChange) this.options.onChange(this.getQrCodeCanvasRect());
    };

    Canvas0815.prototype.getQrCodePosition = function () { return {x: this.rect.x, y: this.rect.y}; };
    Canvas0815.prototype.getQrCodeSize = function () { return {x: this.rect.sizeX, y: this.rect.sizeY}; };
    Canvas0815.prototype.getQrCodeCanvasRect = function () { return Object.assign({}, this.rect); };
    Canvas0815.prototype.setQrCodeCanvasRect = function (rect) {
        if (!rect || !(rect.sizeX > 0) || !(rect.sizeY > 0)) return;
        this.rect = this.clamp({x: +rect.x || 0, y: +rect.y || 0, sizeX: +rect.sizeX, sizeY: +rect.sizeY});
        this.explicitRect = true;
        this.draw();
    };

    return Canvas0815;
})();
