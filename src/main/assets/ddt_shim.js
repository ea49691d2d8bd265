/* Page shim, inserted by LocalGateway at the top of every proxied page: the window.__ddt* hooks
   that GameTab calls, title and error reports to DDTNative. */
(function () {
  if (window.__ddtShim) return;
  window.__ddtShim = true;
  var frames = 0, fit = 'contain', vol = 1, audioOn = true, lastTitle = null;
  var nativeRaf = window.requestAnimationFrame.bind(window), queued = [];

  function player() { return document.querySelector('ruffle-player'); }
  function keyboard() {
    var p = player();
    return p && p.shadowRoot ? p.shadowRoot.getElementById('virtual-keyboard') : null;
  }
  function bridge(name, arg) {
    try { if (window.DDTNative) window.DDTNative[name](arg); } catch (e) {}
  }

  // Frame counter for the render watchdog; rAF callbacks are kept so a background tick can run them.
  (function count() { frames++; nativeRaf(count); })();
  window.requestAnimationFrame = function (cb) {
    queued.push(cb);
    return nativeRaf(function (t) {
      var i = queued.indexOf(cb);
      if (i >= 0) { queued.splice(i, 1); cb(t); }
    });
  };

  window.__ddtRenderState = function () {
    return { raf: frames, hidden: document.hidden, hasPlayer: !!player() };
  };
  window.__ddtBgTick = function () {
    var p = player();
    if (!p) return 'no-player';
    var run = queued, t = performance.now();
    queued = [];
    run.forEach(function (cb) { try { cb(t); } catch (e) {} });
    return 'play=' + (p.isPlaying === true) + ' cb=' + run.length;
  };
  window.__ddtPause = function () {
    var p = player();
    if (!p) return 'no-player';
    p.pause();
    return 'paused';
  };
  window.__ddtResume = function () {
    var p = player();
    if (!p) return 'no-player';
    p.play();
    return 'resumed';
  };

  function applyVolume() {
    var p = player();
    if (!p) return 'no-player';
    p.volume = audioOn ? vol : 0;
    return 'vol=' + p.volume;
  }
  window.__ddtSetVolume = function (v) { vol = Number(v); return applyVolume(); };
  window.__ddtAudioSet = function (on) { audioOn = !!on; return applyVolume(); };

  // Fit modes: contain keeps the game's 1000x600 aspect, fill stretches to the window.
  window.__ddtFitNow = function () {
    var p = player();
    if (!p) return 'no-player';
    var W = window.innerWidth, H = window.innerHeight, w = W, h = H;
    if (fit !== 'fill') {
      var s = Math.min(W / 1000, H / 600);
      w = Math.round(1000 * s);
      h = Math.round(600 * s);
    }
    var st = p.style;
    st.position = 'fixed';
    st.width = w + 'px';
    st.height = h + 'px';
    st.left = Math.round((W - w) / 2) + 'px';
    st.top = Math.round((H - h) / 2) + 'px';
    return fit + ' ' + w + 'x' + h;
  };
  window.__ddtSetFit = function (mode) { fit = mode === 'fill' ? 'fill' : 'contain'; return window.__ddtFitNow(); };
  window.addEventListener('resize', function () { window.__ddtFitNow(); });

  window.__ddtRuffleReady = function () {
    var p = player();
    return !!(p && typeof p.play === 'function' && p.shadowRoot && p.shadowRoot.querySelector('canvas'));
  };
  window.__ddtChatInputActive = function () {
    var p = player(), k = keyboard();
    return !!(k && p.shadowRoot.activeElement === k);
  };
  window.__ddtRenderInfo = function () {
    var p = player(), c = p && p.shadowRoot ? p.shadowRoot.querySelector('canvas') : null;
    return JSON.stringify({
      window: window.innerWidth + 'x' + window.innerHeight, dpr: window.devicePixelRatio, fit: fit,
      player: p ? p.clientWidth + 'x' + p.clientHeight : null,
      canvas: c ? c.width + 'x' + c.height : null
    });
  };

  // IME policy: while blocked (and not forced open), focus on the virtual keyboard is dropped.
  document.addEventListener('focusin', function () {
    if (window.__ddtBlockIme && !window.__ddtForceIme && window.__ddtChatInputActive()) {
      try { keyboard().blur(); } catch (e) {}
    }
  }, true);

  function titleChanged() {
    if (document.title === lastTitle) return;
    lastTitle = document.title;
    bridge('onTitle', lastTitle);
  }
  new MutationObserver(titleChanged).observe(document, { subtree: true, childList: true, characterData: true });
  document.addEventListener('DOMContentLoaded', function () { titleChanged(); window.__ddtFitNow(); });

  window.addEventListener('error', function (e) {
    bridge('log', 'error: ' + e.message + ' @' + e.filename + ':' + e.lineno);
  });
  window.addEventListener('unhandledrejection', function (e) { bridge('log', 'rejection: ' + e.reason); });
})();
