// The script side of the Java bridge. It evaluates to the host object: Java registers getClassInfo,
// __callMethod, getField, setField, __createJavaObject, __makeReference, __anyThreadWrapper,
// __createValueHolder, __setArrayElement, __loadDex, __loadJar, __defineClass and __classForName
// on it afterwards, and calls findClass and _construct. Scripts reach it as the global $java.
(function () {
    var host = {};
    var classes = {};
    var MODE = 'current';
    var PROMISE = 'org.lormerex.autojspro.v8.util.V8Promise';

    function bind(cls, id) {
        var obj = Object.create(cls.prototype);
        host.__makeReference(obj, id);
        return obj;
    }

    // Decodes a {value, javaClass} result; a Java promise becomes a script promise.
    function fromJava(r) {
        if (r === null || r === undefined) return r;
        if (r.javaClass === null || r.javaClass === undefined) return r.value;
        var obj = bind(host.findClass(r.javaClass), r.value);
        return r.javaClass === PROMISE ? toPromise(obj) : obj;
    }

    function toPromise(p) {
        return new Promise(function (resolve, reject) {
            p.onResolve(resolve);
            p.onReject(reject);
        });
    }

    function addMethod(target, m) {
        if (Object.prototype.hasOwnProperty.call(target, m.name)) return;
        var id = m.id;
        var f = function () {
            return fromJava(host.__callMethod(this, id, MODE, Array.prototype.slice.call(arguments)));
        };
        f.methodId = id;
        try {
            Object.defineProperty(target, m.name, {value: f, writable: true, configurable: true});
        } catch (e) {
            // a name the target can't take, such as a function's own "name"
        }
    }

    function addField(target, f) {
        try {
            Object.defineProperty(target, f.name, {
                configurable: true,
                get: function () {
                    return fromJava(host.getField(this, f.id));
                },
                set: function (v) {
                    if (!f.mutable) throw new TypeError('cannot write final field ' + f.name);
                    host.setField(this, f.id, v);
                }
            });
        } catch (e) {
            // as in addMethod
        }
    }

    // Builds the script class of a Java class once; Java calls it ancestors first.
    host.findClass = function (name) {
        if (classes[name]) return classes[name];
        var info = host.getClassInfo(name);
        if (info == null) throw new Error('class not found: ' + name);
        var parent = info.superclass === undefined ? null : host.findClass(info.superclass);
        var cls = function () {
            var args = Array.prototype.slice.call(arguments);
            var self = this;
            // A class defined at run time takes its script object as the last argument.
            if (info.isGenerated) {
                self = args[args.length - 1];
                Object.setPrototypeOf(self, cls.prototype);
            }
            host.__makeReference(self, host.__createJavaObject(name, args, MODE));
            return self;
        };
        cls.prototype = Object.create(parent ? parent.prototype : Object.prototype);
        cls.prototype.constructor = cls;
        cls.className = name;
        info.fields.forEach(function (f) { addField(cls.prototype, f); });
        info.staticFields.forEach(function (f) { addField(cls, f); });
        info.methods.forEach(function (m) { addMethod(cls.prototype, m); });
        info.staticMethods.forEach(function (m) { addMethod(cls, m); });
        if (info.isArray) {
            cls.prototype.get = function (i) {
                return host.findClass('java.lang.reflect.Array').get(this, i);
            };
            cls.prototype.set = function (i, v) {
                host.__setArrayElement(this, i, v);
            };
            Object.defineProperty(cls.prototype, 'length', {
                get: function () {
                    return host.findClass('java.lang.reflect.Array').getLength(this);
                }
            });
        }
        classes[name] = cls;
        return cls;
    };

    // Called by Java with a class it has already registered; Java binds the result.
    host._construct = function (name) {
        return Object.create(host.findClass(name).prototype);
    };

    // mode: 'current' (the calling thread), 'ui-sync' (waits for the main thread) or 'ui' (a promise).
    host.newInstance = function (name, args, mode) {
        var cls = host.findClass(name);
        var r = host.__createJavaObject(name, args || [], mode || MODE);
        if (typeof r === 'number') return bind(cls, r);
        return fromJava(r).then(function (id) {
            return bind(cls, id);
        });
    };

    // mode: 'current', 'ui-sync', or a promise of the result with 'ui', 'io' or 'compute'.
    host.invoke = function (target, name, args, mode) {
        var f = target[name];
        if (!f || f.methodId === undefined) throw new Error('no Java method ' + name);
        return fromJava(host.__callMethod(target, f.methodId, mode || MODE, args || []));
    };

    host.box = function (value, type) {
        return new (host.findClass('org.lormerex.autojspro.v8.api.lang.BoxedValue'))(value, type);
    };

    host.classForName = function (name) {
        return fromJava(host.__classForName(name));
    };

    host.loadJar = function (path) {
        return fromJava(host.__loadJar(path));
    };

    host.loadDex = function (path) {
        return fromJava(host.__loadDex(path));
    };

    // methods: the names the script object given to the constructor implements.
    host.defineClass = function (name, superName, interfaces, methods, outDex) {
        return fromJava(host.__defineClass(name, superName, interfaces || [], methods || [], outDex));
    };

    // A wrapper Java may call from any thread; with invoke set, calls are run on the script's thread.
    host.anyThread = function (obj, invoke) {
        return host.__anyThreadWrapper(obj, !!invoke);
    };

    host.holdValue = function (value) {
        return host.__createValueHolder(value);
    };

    return host;
})();

