/*
 * PdfFormEditor: lays inputs for the PDF form widgets over the page preview and keeps them in step with the field
 * list (inputs with data-pdf-form-name). Options: rootId, canvasId, listId, previewId, model (PdfFormDocument),
 * labels {pdf, list, inputMode, page, unavailable}. getValues() returns field name -> value.
 */
window.PdfFormEditor = window.PdfFormEditor || (function () {
    var counter = 0;

    function el(tag, className, parent) {
        var e = document.createElement(tag);
        if (className) e.className = className;
        if (parent) parent.appendChild(e);
        return e;
    }

    function PdfFormEditor(options) {
        var self = this;
        this.options = options;
        this.model = options.model;
        this.labels = options.labels || {};
        this.root = document.getElementById(options.rootId);
        this.list = document.getElementById(options.listId);
        this.preview = document.getElementById(options.previewId);
        this.root.__pdfFormEditor = this;
        this.uid = 'pdf-form-' + (++counter);
        this.values = {};
        this.controls = {};
        this.model.fields.forEach(function (f) {
            var listInput = self.listInput(f.name);
            self.values[f.name] = listInput ? listInput.value : f.value;
            self.controls[f.name] = [];
        });
        if (!this.model.fields.length) return;
        this.buildPages();
        this.buildToolbar();
        this.list.addEventListener('input', function (e) {
            var name = e.target.getAttribute && e.target.getAttribute('data-pdf-form-name');
            if (name && e.target.value !== self.values[name]) {
                self.values[name] = e.target.value;
                self.refresh(name);
            }
        });
        this.setMode(this.inlineAvailable ? 'pdf' : 'list');
        if (window.ResizeObserver) new ResizeObserver(function () { self.fitFonts(); }).observe(this.preview);
        this.fitFonts();
    }

    PdfFormEditor.prototype.listInput = function (name) {
        var inputs = this.list ? this.list.querySelectorAll('[data-pdf-form-name]') : [];
        return Array.prototype.filter.call(inputs, function (i) { return i.getAttribute('data-pdf-form-name') === name; })[0];
    };

    PdfFormEditor.prototype.buildPages = function () {
        var self = this, model = this.model;
        var canvas = document.getElementById(this.options.canvasId);
        var firstPage = canvas && canvas.parentElement;
        var used = {};
        model.fields.forEach(function (f) { f.widgets.forEach(function (w) { used[w.pageIndex] = true; }); });
        var shown = model.pages.map(function (p, i) { return i; })
            .filter(function (i) { return (i === 0 && firstPage) || (used[i] && model.pages[i].imageSrc); });
        this.overlays = {};
        var after = firstPage;
        shown.forEach(function (i) {
            var page = i === 0 ? firstPage : el('div', 'pdf-form-page');
            if (i !== 0) {
                var img = el('img', 'pdf-form-background', page);
                img.src = model.pages[i].imageSrc;
                img.alt = '';
                img.draggable = false;
                (after ? after.parentNode : self.preview).insertBefore(page, after ? after.nextSibling : null);
            }
            if (shown.length > 1) {
                var label = el('div', 'pdf-form-page-label');
                label.textContent = (self.labels.page || 'Seite {number}').replace('{number}', String(i + 1));
                page.parentNode.insertBefore(label, page);
            }
            after = page;
            self.overlays[i] = el('div', 'pdf-form-overlay', page);
        });
        this.inlineAvailable = false;
        model.fields.forEach(function (f) {
            f.widgets.forEach(function (w) {
                if (self.overlays[w.pageIndex]) {
                    self.addControl(f, w, self.overlays[w.pageIndex]);
                    self.inlineAvailable = true;
                }
            });
        });
    };

    PdfFormEditor.prototype.addControl = function (f, w, overlay) {
        var self = this, c;
        if (f.kind === 'checkbox' || f.kind === 'radio') {
            c = el('input');
            c.type = f.kind;
            if (f.kind === 'radio') c.name = this.uid + '-' + f.name;
        } else if (f.kind === 'choice' && !f.editable) {
            c = el('select');
            c.multiple = f.multiple;
            f.options.forEach(function (o) {
                var option = el('option', null, c);
                option.value = o.value;
                option.textContent = o.label;
            });
        } else if (f.kind === 'multiline') {
            c = el('textarea');
        } else {
            c = el('input');
            c.type = 'text';
            if (f.kind === 'choice') {
                var list = el('datalist', null, overlay);
                list.id = this.uid + '-list-' + (++counter);
                f.options.forEach(function (o) { el('option', null, list).value = o.value; });
                c.setAttribute('list', list.id);
            }
        }
        if (f.maxLength) c.maxLength = f.maxLength;
        if (f.readOnly) c.disabled = true;
        if (f.required) c.required = true;
        c.classList.add('pdf-form-input', 'pdf-form-input-' + f.kind);
        c.title = f.label;
        c.style.left = (w.x * 100) + '%';
        c.style.top = (w.y * 100) + '%';
        c.style.width = (w.width * 100) + '%';
        c.style.height = (w.height * 100) + '%';
        overlay.appendChild(c);
        this.controls[f.name].push({control: c, field: f, widget: w});
        this.show(f.name, c, f, w);
        var update = function () { self.setValue(f.name, self.read(c, f, w)); };
        c.addEventListener(c.tagName === 'SELECT' || c.type === 'checkbox' || c.type === 'radio' ? 'change' : 'input', update);
    };

    PdfFormEditor.prototype.read = function (c, f, w) {
        if (c.type === 'checkbox') return c.checked ? (w.exportValue || 'Yes') : 'Off';
        if (c.type === 'radio') return w.exportValue || 'Off';
        if (c.multiple) return JSON.stringify(Array.prototype.filter.call(c.options, function (o) { return o.selected; }).map(function (o) { return o.value; }));
        return c.value;
    };

    PdfFormEditor.prototype.show = function (name, c, f, w) {
        var value = this.values[name] || '';
        if (c.type === 'checkbox') c.checked = w.exportValue ? value === w.exportValue : value !== '' && value !== 'Off';
        else if (c.type === 'radio') c.checked = value === w.exportValue;
        else if (c.multiple) {
            var selected = [];
            try { selected = JSON.parse(value || '[]'); } catch (e) { selected = []; }
            Array.prototype.forEach.call(c.options, function (o) { o.selected = selected.indexOf(o.value) >= 0; });
        } else {
            c.value = value;
            // PDFBox gives a single choice as "[value]".
            if (c.tagName === 'SELECT' && c.value !== value) c.value = value.replace(/^\[(.*)\]$/, '$1');
        }
    };

    PdfFormEditor.prototype.setValue = function (name, value) {
        this.values[name] = value;
        this.refresh(name);
        var listInput = this.listInput(name);
        if (listInput && listInput.value !== value) {
            listInput.value = value;
            listInput.dispatchEvent(new Event('input', {bubbles: true}));
            listInput.dispatchEvent(new Event('change', {bubbles: true}));
        }
    };

    PdfFormEditor.prototype.refresh = function (name) {
        var self = this;
        (this.controls[name] || []).forEach(function (e) { self.show(name, e.control, e.field, e.widget); });
    };

    PdfFormEditor.prototype.buildToolbar = function () {
        var self = this, bar = el('div', 'pdf-form-toolbar');
        this.root.insertBefore(bar, this.root.firstChild);
        if (!this.inlineAvailable) {
            el('div', 'ui small info message', bar).textContent = this.labels.unavailable || '';
            return;
        }
        el('span', 'pdf-form-toolbar-label', bar).textContent = this.labels.inputMode || '';
        var buttons = el('div', 'ui mini buttons', bar);
        this.modeButtons = {};
        ['pdf', 'list'].forEach(function (mode) {
            var b = el('button', 'ui button', buttons);
            b.type = 'button';
            b.textContent = self.labels[mode] || mode;
            b.addEventListener('click', function () { self.setMode(mode); });
            self.modeButtons[mode] = b;
        });
    };

    /** 'pdf' shows the inline inputs and hides the list rows of the fields they cover; 'list' shows the list only. */
    PdfFormEditor.prototype.setMode = function (mode) {
        var self = this, inline = mode === 'pdf';
        this.mode = mode;
        this.root.setAttribute('data-pdf-form-mode', mode);
        Object.keys(this.overlays).forEach(function (i) { self.overlays[i].style.display = inline ? '' : 'none'; });
        var hidden = 0;
        this.model.fields.forEach(function (f) {
            var input = self.listInput(f.name), row = input && (input.closest('.column') || input.parentElement);
            var hide = inline && self.controls[f.name].length > 0;
            if (row) row.style.display = hide ? 'none' : '';
            if (hide) hidden++;
        });
        if (this.list) this.list.style.display = inline && hidden === this.model.fields.length ? 'none' : '';
        Object.keys(this.modeButtons || {}).forEach(function (m) { self.modeButtons[m].classList.toggle('active', m === mode); });
    };

    PdfFormEditor.prototype.fitFonts = function () {
        var self = this;
        Object.keys(this.controls).forEach(function (name) {
            self.controls[name].forEach(function (e) {
                var h = e.control.getBoundingClientRect().height;
                if (h) e.control.style.fontSize = Math.max(8, Math.min(16, h * (e.field.kind === 'multiline' ? 0.3 : 0.65))) + 'px';
            });
        });
    };

    PdfFormEditor.prototype.getValues = function () {
        return Object.assign({}, this.values);
    };

    return PdfFormEditor;
})();
