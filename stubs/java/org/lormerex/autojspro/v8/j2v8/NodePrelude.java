// Stand-in for Node.js's bootstrap JS: events, path, fs, util, timers, console, process and the CommonJS loader.
package org.lormerex.autojspro.v8.j2v8;

/**
 * Several parts act differently from Node.js. process.version, platform and arch are fixed strings
 * and memoryUsage reports zeros, where Node reports the running process. fs.readFileSync ignores
 * its options and returns whatever N.readFile gives, where Node returns a Buffer unless an
 * encoding is given. util.deprecate returns the function unchanged, where Node wraps it to warn on
 * first call. Adding more listeners than getMaxListeners allows gives no warning. console.timeEnd
 * with an unknown label logs NaNms instead of Node's warning. Only events, path, fs, util, timers
 * and module are built in.
 */
final class NodePrelude {
    private NodePrelude() {
    }

    // function (N: natives, global) -> loader {runMain(path)}; ES5 as Rhino runs it
    static final String SOURCE = """
function (N, global) {
  var slice = Array.prototype.slice;
  function EventEmitter() { if (!this._events || this._events === Object.getPrototypeOf(this)._events) this._events = Object.create(null); }
  EventEmitter.EventEmitter = EventEmitter;
  EventEmitter.defaultMaxListeners = 10;
  var EP = EventEmitter.prototype;
  function evs(self) { if (!self._events) self._events = Object.create(null); return self._events; }
  function checkFn(f) { if (typeof f !== 'function') throw new TypeError('The "listener" argument must be of type function'); }
  function add(self, t, f, prepend) {
    checkFn(f);
    var ev = evs(self);
    if (ev.newListener) self.emit('newListener', t, f.listener ? f.listener : f);
    var list = ev[t] || (ev[t] = []);
    if (prepend) list.unshift(f); else list.push(f);
    return self;
  }
  function onceWrap(self, t, f) {
    var fired = false;
    function w() { if (!fired) { fired = true; self.removeListener(t, w); return f.apply(self, arguments); } }
    w.listener = f;
    return w;
  }
  EP.on = EP.addListener = function (t, f) { return add(this, t, f, false); };
  EP.prependListener = function (t, f) { return add(this, t, f, true); };
  EP.once = function (t, f) { checkFn(f); return add(this, t, onceWrap(this, t, f), false); };
  EP.prependOnceListener = function (t, f) { checkFn(f); return add(this, t, onceWrap(this, t, f), true); };
  EP.off = EP.removeListener = function (t, f) {
    var ev = evs(this), list = ev[t];
    if (!list) return this;
    for (var i = list.length - 1; i >= 0; i--) {
      if (list[i] === f || list[i].listener === f) {
        list.splice(i, 1);
        if (!list.length) delete ev[t];
        if (ev.removeListener) this.emit('removeListener', t, f);
        break;
      }
    }
    return this;
  };
  EP.removeAllListeners = function (t) { if (arguments.length === 0) this._events = Object.create(null); else delete evs(this)[t]; return this; };
  EP.emit = function (t) {
    var list = this._events && this._events[t], args = slice.call(arguments, 1);
    if (!list || !list.length) {
      if (t === 'error') {
        var er = args[0];
        if (er instanceof Error) throw er;
        var e = new Error('Unhandled error. (' + er + ')');
        e.context = er;
        throw e;
      }
      return false;
    }
    list = list.slice();
    for (var i = 0; i < list.length; i++) list[i].apply(this, args);
    return true;
  };
  EP.listeners = function (t) { var l = this._events && this._events[t]; return l ? l.map(function (f) { return f.listener || f; }) : []; };
  EP.rawListeners = function (t) { var l = this._events && this._events[t]; return l ? l.slice() : []; };
  EP.listenerCount = function (t) { var l = this._events && this._events[t]; return l ? l.length : 0; };
  EP.eventNames = function () { return this._events ? Object.keys(this._events) : []; };
  EP.setMaxListeners = function (n) { this._maxListeners = n; return this; };
  EP.getMaxListeners = function () { return this._maxListeners === undefined ? EventEmitter.defaultMaxListeners : this._maxListeners; };
  EventEmitter.listenerCount = function (em, t) { return em.listenerCount(t); };

  function normArray(parts, above) {
    var res = [];
    for (var i = 0; i < parts.length; i++) {
      var p = parts[i];
      if (!p || p === '.') continue;
      if (p === '..') { if (res.length && res[res.length - 1] !== '..') res.pop(); else if (above) res.push('..'); }
      else res.push(p);
    }
    return res;
  }
  function trimSlash(p) { while (p.length > 1 && p.charAt(p.length - 1) === '/') p = p.slice(0, -1); return p; }
  var path = {
    sep: '/', delimiter: ':',
    isAbsolute: function (p) { return String(p).charAt(0) === '/'; },
    normalize: function (p) {
      p = String(p);
      var abs = p.charAt(0) === '/', trail = p.length > 1 && p.charAt(p.length - 1) === '/';
      var r = normArray(p.split('/'), !abs).join('/');
      if (!r && !abs) r = '.';
      if (r && trail) r += '/';
      return (abs ? '/' : '') + r;
    },
    join: function () {
      var a = slice.call(arguments).filter(function (s) { return String(s) !== ''; });
      return a.length ? path.normalize(a.join('/')) : '.';
    },
    resolve: function () {
      var r = '', abs = false;
      for (var i = arguments.length - 1; i >= -1 && !abs; i--) {
        var p = i >= 0 ? String(arguments[i]) : N.cwd();
        if (!p) continue;
        r = p + '/' + r;
        abs = p.charAt(0) === '/';
      }
      r = normArray(r.split('/'), !abs).join('/');
      return ((abs ? '/' : '') + r) || '.';
    },
    dirname: function (p) {
      p = trimSlash(String(p));
      var i = p.lastIndexOf('/');
      return i < 0 ? '.' : i === 0 ? '/' : trimSlash(p.slice(0, i));
    },
    basename: function (p, ext) {
      p = trimSlash(String(p));
      var b = p.slice(p.lastIndexOf('/') + 1);
      if (ext && b !== ext && b.slice(-ext.length) === ext) b = b.slice(0, -ext.length);
      return b;
    },
    extname: function (p) { var b = path.basename(p), i = b.lastIndexOf('.'); return i <= 0 ? '' : b.slice(i); },
    relative: function (from, to) {
      var f = path.resolve(from).split('/').filter(Boolean), t = path.resolve(to).split('/').filter(Boolean), i = 0;
      while (i < f.length && i < t.length && f[i] === t[i]) i++;
      return f.slice(i).map(function () { return '..'; }).concat(t.slice(i)).join('/');
    },
    parse: function (p) {
      var base = path.basename(p), ext = path.extname(p);
      return { root: path.isAbsolute(p) ? '/' : '', dir: path.dirname(p), base: base, ext: ext, name: ext ? base.slice(0, -ext.length) : base };
    },
    format: function (o) { var b = o.base || ((o.name || '') + (o.ext || '')); return o.dir ? (o.dir === o.root ? o.dir + b : o.dir + '/' + b) : (o.root || '') + b; }
  };
  path.posix = path;

  function fsError(code, op, p) { var e = new Error(code + ': ' + op + " '" + p + "'"); e.code = code; e.path = p; e.syscall = op; return e; }
  function statOf(p, op) {
    var s = N.stat(String(p));
    if (!s) throw fsError('ENOENT', op, p);
    return { size: s[1], mtimeMs: s[2], mtime: new Date(s[2]), isFile: function () { return s[0] === 1; }, isDirectory: function () { return s[0] === 2; } };
  }
  var fs = {
    existsSync: function (p) { return !!N.stat(String(p)); },
    statSync: function (p) { return statOf(p, 'stat'); },
    readFileSync: function (p, o) { statOf(p, 'open'); return N.readFile(String(p)); },
    writeFileSync: function (p, d) { N.writeFile(String(p), String(d), false); },
    appendFileSync: function (p, d) { N.writeFile(String(p), String(d), true); },
    readdirSync: function (p) { return N.readdir(String(p)); },
    mkdirSync: function (p, o) { N.mkdir(String(p), !!(o && o.recursive)); },
    unlinkSync: function (p) { statOf(p, 'unlink'); N.unlink(String(p)); }
  };
  fs.lstatSync = fs.statSync;

  function ins(v, d, seen) {
    switch (typeof v) {
      case 'string': return "'" + v + "'";
      case 'undefined': return 'undefined';
      case 'function': return '[Function: ' + (v.name || '(anonymous)') + ']';
      case 'object': break;
      default: return String(v);
    }
    if (v === null) return 'null';
    if (v instanceof Error) return v.stack ? String(v) + '\\n' + v.stack : String(v);
    if (v instanceof Date) return v.toISOString();
    if (v instanceof RegExp) return String(v);
    if (seen.indexOf(v) >= 0) return '[Circular]';
    if (d < 0) return Array.isArray(v) ? '[Array]' : '[Object]';
    seen.push(v);
    var r;
    try {
      if (Array.isArray(v)) {
        r = v.length ? '[ ' + v.map(function (x) { return ins(x, d - 1, seen); }).join(', ') + ' ]' : '[]';
      } else {
        var ks = Object.keys(v);
        r = ks.length ? '{ ' + ks.map(function (k) {
          return (/^[A-Za-z_$][\\w$]*$/.test(k) ? k : "'" + k + "'") + ': ' + ins(v[k], d - 1, seen);
        }).join(', ') + ' }' : '{}';
      }
    } catch (e) {
      r = String(v);
    }
    seen.pop();
    return r;
  }
  function inspect(v) { return ins(v, 2, []); }
  function format(f) {
    var args = arguments, i = 0, parts = [];
    if (typeof f === 'string') {
      i = 1;
      parts.push(f.replace(/%[sdifjoO%]/g, function (m) {
        if (m === '%%') return '%';
        if (i >= args.length) return m;
        var a = args[i++];
        switch (m) {
          case '%s': return typeof a === 'string' ? a : typeof a === 'object' && a !== null ? inspect(a) : String(a);
          case '%d': return String(Number(a));
          case '%i': return String(parseInt(a, 10));
          case '%f': return String(parseFloat(a));
          case '%j': try { return JSON.stringify(a); } catch (e) { return '[Circular]'; }
          default: return inspect(a);
        }
      }));
    }
    for (; i < args.length; i++) parts.push(typeof args[i] === 'string' ? args[i] : inspect(args[i]));
    return parts.join(' ');
  }
  var util = {
    format: format, inspect: inspect,
    inherits: function (c, s) { c.super_ = s; Object.setPrototypeOf(c.prototype, s.prototype); },
    promisify: function (fn) {
      return function () {
        var self = this, args = slice.call(arguments);
        return new Promise(function (res, rej) { fn.apply(self, args.concat([function (e, v) { if (e) rej(e); else res(v); }])); });
      };
    },
    deprecate: function (fn) { return fn; },
    isArray: Array.isArray
  };

  function Timeout(id, repeat, ms) { this._id = id; this._repeat = repeat; this._ms = ms; }
  Timeout.prototype.ref = function () { N.refTimer(this._id, true); return this; };
  Timeout.prototype.unref = function () { N.refTimer(this._id, false); return this; };
  Timeout.prototype.hasRef = function () { return N.hasRef(this._id); };
  Timeout.prototype.refresh = function () { N.refreshTimer(this._id, this._ms); return this; };
  Timeout.prototype.close = function () { N.clearTimer(this._id); return this; };
  Timeout.prototype.valueOf = function () { return this._id; };
  function Immediate(id) { this._id = id; }
  Immediate.prototype = Object.create(Timeout.prototype);
  function fnArg(fn) { if (typeof fn !== 'function') throw new TypeError('The "callback" argument must be of type function'); return fn; }
  function clear(t) { if (t != null) N.clearTimer(typeof t === 'object' ? t._id : t); }
  var timers = {
    setTimeout: function (fn, ms) { return new Timeout(N.setTimer(fnArg(fn), ms, false, slice.call(arguments, 2)), false, ms); },
    setInterval: function (fn, ms) { return new Timeout(N.setTimer(fnArg(fn), ms, true, slice.call(arguments, 2)), true, ms); },
    setImmediate: function (fn) { return new Immediate(N.setImmediate(fnArg(fn), slice.call(arguments, 1))); },
    clearTimeout: clear, clearInterval: clear, clearImmediate: clear
  };

  var process = new EventEmitter();
  process.title = 'node';
  process.version = 'v18.0.0';
  process.versions = { node: '18.0.0' };
  process.platform = 'android';
  process.arch = 'arm64';
  process.release = { name: 'node' };
  process.argv = N.argv();
  process.execArgv = N.execArgv();
  process.env = N.env();
  process.pid = N.pid();
  process.exitCode = undefined;
  process.cwd = function () { return N.cwd(); };
  process.chdir = function (d) { N.chdir(path.resolve(String(d))); };
  process.exit = function (code) { if (code !== undefined) process.exitCode = code; N.exit(); };
  process.nextTick = function (fn) { N.nextTick(fnArg(fn), slice.call(arguments, 1)); };
  process.uptime = function () { return N.uptime(); };
  process.hrtime = function (prev) {
    var t = N.hrtime();
    if (prev) { t[0] -= prev[0]; t[1] -= prev[1]; if (t[1] < 0) { t[0]--; t[1] += 1e9; } }
    return t;
  };
  process.memoryUsage = function () { return { rss: 0, heapTotal: 0, heapUsed: 0, external: 0 }; };
  process.emitWarning = function (w) { N.log(6, 'Warning: ' + (w && w.message ? w.message : w)); };
  process.stdout = { write: function (s) { N.log(4, String(s).replace(/\\n$/, '')); return true; } };
  process.stderr = { write: function (s) { N.log(6, String(s).replace(/\\n$/, '')); return true; } };

  var times = {};
  function logger(level) { return function () { N.log(level, format.apply(null, arguments)); }; }
  var console = {
    log: logger(4), info: logger(4), debug: logger(4), warn: logger(6), error: logger(6),
    trace: function () { N.log(6, 'Trace: ' + format.apply(null, arguments) + '\\n' + new Error().stack); },
    assert: function (v) { if (!v) N.log(6, 'Assertion failed' + (arguments.length > 1 ? ': ' + format.apply(null, slice.call(arguments, 1)) : '')); },
    dir: function (o) { N.log(4, inspect(o)); },
    time: function (l) { times[l || 'default'] = Date.now(); },
    timeEnd: function (l) { l = l || 'default'; N.log(4, l + ': ' + (Date.now() - times[l]) + 'ms'); delete times[l]; }
  };

  var builtins = { events: EventEmitter, path: path, fs: fs, util: util, timers: timers };
  var cache = Object.create(null);
  function Module(id, parent) {
    this.id = id; this.filename = id; this.path = path.dirname(id); this.exports = {};
    this.parent = parent; this.loaded = false; this.children = [];
    if (parent) parent.children.push(this);
  }
  function notFound(request) { var e = new Error("Cannot find module '" + request + "'"); e.code = 'MODULE_NOT_FOUND'; return e; }
  function kind(p) { var s = N.stat(p); return s ? s[0] : 0; }
  function tryFile(p) {
    if (kind(p) === 1) return p;
    if (kind(p + '.js') === 1) return p + '.js';
    if (kind(p + '.json') === 1) return p + '.json';
    return null;
  }
  function tryIndex(p) { return tryFile(p + '/index'); }
  function tryDir(p) {
    if (kind(p) !== 2) return null;
    if (kind(p + '/package.json') === 1) {
      var main = JSON.parse(N.readFile(p + '/package.json')).main;
      if (main) {
        var m = path.resolve(p, main), r = tryFile(m) || tryIndex(m);
        if (r) return r;
      }
    }
    return tryIndex(p);
  }
  function resolve(request, dir) {
    request = String(request);
    var name = request.indexOf('node:') === 0 ? request.slice(5) : request;
    if (builtins.hasOwnProperty(name)) return name;
    var dirs;
    if (request.charAt(0) === '/' || request.indexOf('./') === 0 || request.indexOf('../') === 0 || request === '.' || request === '..') {
      dirs = [''];
      request = path.resolve(dir, request);
    } else {
      dirs = [];
      for (var d = dir; ; d = path.dirname(d)) {
        if (path.basename(d) !== 'node_modules') dirs.push(path.join(d, 'node_modules'));
        if (d === '/' || d === '.') break;
      }
      var np = process.env.NODE_PATH;
      if (np) String(np).split(':').forEach(function (p) { if (p) dirs.push(path.resolve(p)); });
    }
    for (var i = 0; i < dirs.length; i++) {
      var base = dirs[i] ? dirs[i] + '/' + request : request, r = tryFile(base) || tryDir(base);
      if (r) return r;
    }
    throw notFound(request);
  }
  function load(request, parent, dir, isMain) {
    var filename = resolve(request, dir);
    if (builtins.hasOwnProperty(filename)) return builtins[filename];
    var cached = cache[filename];
    if (cached) return cached.exports;
    var module = new Module(filename, parent);
    cache[filename] = module;
    if (isMain) { process.mainModule = module; module.id = '.'; }
    try {
      if (path.extname(filename) === '.json') {
        module.exports = JSON.parse(N.readFile(filename));
      } else {
        var fn = N.compile(N.readFile(filename), filename);
        fn.call(module.exports, module.exports, makeRequire(module), module, filename, path.dirname(filename));
      }
    } catch (e) {
      delete cache[filename];
      throw e;
    }
    module.loaded = true;
    return module.exports;
  }
  function makeRequire(module) {
    function require(id) { return load(id, module, module ? module.path : N.cwd(), false); }
    require.resolve = function (id) { return resolve(id, module ? module.path : N.cwd()); };
    require.cache = cache;
    require.main = process.mainModule;
    return require;
  }
  Module.prototype.require = function (id) { return load(id, this, this.path, false); };
  Module._cache = cache;
  builtins.module = Module;

  global.global = global;
  global.globalThis = global;
  global.process = process;
  global.console = console;
  global.require = makeRequire(null);
  global.queueMicrotask = function (fn) { N.queueMicrotask(fnArg(fn)); };
  for (var k in timers) global[k] = timers[k];
  return {
    runMain: function (p) { var r = load(p, null, N.cwd(), true); global.require.main = process.mainModule; return r; }
  };
}
""";
}
