package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.ui.qrcode

import kweb.ButtonElement
import kweb.DivElement
import kweb.ElementCreator
import kweb.InputType
import kweb.button
import kweb.i
import kweb.input
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar

/**
 * Texteingabe mit QR-Scan-Button.
 *
 * Pattern:
 *  - Erzeugt ein Textfeld, gebunden an valueKvar, und einen Button mit QR-Icon.
 *  - Click-Handler:
 *      a) Idempotenz-Check: bei vorhandenem Overlay nur return.
 *      b) Erzeugt fixed-Overlay (z-index 99999), popup-div mit Header
 *         (Title + close-X-Button), readerDiv + errorMessage + Footer-Close.
 *      c) Html5Qrcode startet die zuletzt gelistete Kamera, scannt, schreibt den decoded
 *         Wert in das Element mit Id "$uid-qr" und dispatched ein 'input'-Event.
 *      d) Beim Schließen: window[scanKey+'_stop']() aufrufen, Overlay entfernen.
 */
internal class QrScanFormControl(
    private val valueKvar: KVar<String>,
    private val scanQrTitle: String,
    private val uid: String,
    private val closeLabel: String
) : Function1<ElementCreator<DivElement>, ButtonElement> {
    override fun invoke(creator: ElementCreator<DivElement>): ButtonElement {
        // The text field is bound to valueKvar, but its element is dropped; the button is what
        // invoke returns.
        return creator.input(InputType.text).apply { value = valueKvar }.let {
            with(creator) {
                button(fomantic.ui.icon.button).apply {
                    // Without type=button, a button inside a form defaults to submit, and a click
                    // would also submit that form.
                    setAttributeRaw("type", "button")
                    setAttributeRaw("title", scanQrTitle)
                    new {
                        i(fomantic.icon.qrcode)
                    }
                    on.click {
                        // Title and label are inserted into single-quoted JavaScript string
                        // literals below. Escaping ' keeps a quote in the text from ending the
                        // literal. The shadowing locals hold the escaped copies.
                        val closeLabel = closeLabel.replace("'", "\\'")
                        val scanQrTitle = scanQrTitle.replace("'", "\\'")
                        // All element ids and the window key derive from uid, so controls with
                        // different uids do not clash. An existing overlay makes repeat clicks a
                        // no-op. Sizing: scanSize = min(300, floor(innerWidth*0.85)) and qrSize =
                        // max(150, scanSize-40). At 320px that gives 272 and 232, and at 1000px
                        // 300 and 260. At 150px it gives 127 and 150, so the box exceeds the
                        // reader. Clicks inside the popup stop propagating, so only the dark
                        // backdrop closes it. isRunning turns true only after start() resolves, so
                        // a stop before then skips scanner.stop(). On a decode, closeOverlay runs
                        // while isRunning is still set, so the scanner stops and the camera is
                        // released. The bubbling input event lets listeners on the field
                        // see the scanned value. Every failure path shows errMsg and hides the
                        // reader div.
                        browser.execute("""
                    (function() {
                        var overlayId = '$uid-ov';
                        var readerId  = '$uid-rd';
                        var scanKey   = '__qrs_${uid}';
                        if (document.getElementById(overlayId)) return;
                        function closeOverlay() {
                            var stopFn = window[scanKey + '_stop'];
                            if (stopFn) stopFn();
                            var ov = document.getElementById(overlayId);
                            if (ov) ov.remove();
                        }
                        var scanSize = Math.min(300, Math.floor(window.innerWidth * 0.85));
                        var qrSize   = Math.max(150, scanSize - 40);
                        var ov = document.createElement('div');
                        ov.id = overlayId;
                        ov.style.cssText = 'position:fixed;top:0;left:0;width:100%;height:100%;background:rgba(0,0,0,0.75);z-index:99999;display:flex;align-items:center;justify-content:center;';
                        ov.addEventListener('click', function(e){ if(e.target===ov) closeOverlay(); });
                        var popup = document.createElement('div');
                        popup.style.cssText = 'background:white;border-radius:8px;padding:1em;width:'+(scanSize+32)+'px;max-width:92vw;box-sizing:border-box;display:flex;flex-direction:column;gap:0.75em;';
                        popup.addEventListener('click', function(e){ e.stopPropagation(); });
                        var hdr = document.createElement('div');
                        hdr.style.cssText = 'display:flex;justify-content:space-between;align-items:center;';
                        var ttl = document.createElement('span');
                        ttl.style.fontWeight = 'bold';
                        ttl.textContent = '$scanQrTitle' ;
                        var xBtn = document.createElement('button');
                        xBtn.innerHTML = '&#x2715;';
                        xBtn.style.cssText = 'background:none;border:none;cursor:pointer;font-size:1.2em;padding:0 4px;';
                        xBtn.onclick = closeOverlay;
                        hdr.appendChild(ttl); hdr.appendChild(xBtn);
                        var rd = document.createElement('div');
                        rd.id = readerId;
                        rd.style.cssText = 'width:'+scanSize+'px;height:'+scanSize+'px;max-width:100%;box-sizing:border-box;overflow:hidden;';
                        var errMsg = document.createElement('div');
                        errMsg.style.cssText = 'display:none;color:#c00;font-size:0.85em;padding:0.5em 0;';
                        var footBtn = document.createElement('button');
                        footBtn.textContent = '$closeLabel' ;
                        footBtn.style.cssText = 'width:100%;padding:0.5em;cursor:pointer;border:1px solid #ccc;border-radius:4px;background:#f8f8f8;';
                        footBtn.onclick = closeOverlay;
                        popup.appendChild(hdr); popup.appendChild(rd); popup.appendChild(errMsg); popup.appendChild(footBtn);
                        ov.appendChild(popup);
                        document.body.appendChild(ov);
                        Html5Qrcode.getCameras().then(function(cameras) {
                            if (!cameras || cameras.length === 0) {
                                errMsg.textContent = 'Keine Kamera gefunden';
                                errMsg.style.display = 'block';
                                rd.style.display = 'none';
                                return;
                            }
                            var cameraId = cameras[cameras.length - 1].id;
                            try {
                                var scanner = new Html5Qrcode(readerId);
                                window[scanKey] = scanner;
                                var isRunning = false;
                                window[scanKey+'_stop'] = function(){ if(isRunning){ try{ scanner.stop(); }catch(ex){} isRunning=false; } window[scanKey]=null; };
                                scanner.start(
                                    cameraId,
                                    {fps:5,qrbox:{width:qrSize,height:qrSize}},
                                    function(decoded) {
                                        var inp = document.getElementById('$uid-qr');
                                        if (inp) { inp.value = decoded; inp.dispatchEvent(new Event('input',{bubbles:true})); }
                                        closeOverlay();
                                        isRunning = false;
                                    },
                                    function(err){}
                                ).then(function(){ isRunning = true; })
                                 .catch(function(ex) {
                                    window[scanKey] = null;
                                    errMsg.textContent = 'Kamera-Fehler: ' + ex;
                                    errMsg.style.display = 'block';
                                    rd.style.display = 'none';
                                 });
                            } catch(ex) {
                                errMsg.textContent = 'Fehler: ' + ex;
                                errMsg.style.display = 'block';
                                rd.style.display = 'none';
                            }
                        }).catch(function(ex) {
                            errMsg.textContent = 'Kamera-Fehler: ' + ex;
                            errMsg.style.display = 'block';
                            rd.style.display = 'none';
                        });
                    })();
                """.trimIndent())
                    }
                }
            }
        }
    }
}
