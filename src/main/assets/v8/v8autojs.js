// Boot script: called with (process, require, getBuiltIns, getJavaHost) once the runtime has made
// process and require, before the main module runs.
(function (process, require, getBuiltIns, getJavaHost) {
    var global = (function () { return this; })();

    function lazyGlobal(name, get) {
        var value;
        Object.defineProperty(global, name, {
            configurable: true,
            enumerable: false,
            get: function () {
                if (value === undefined) {
                    value = get();
                }
                return value;
            }
        });
    }

    // the app's built-in objects (ui, engines, ...) and the Java bridge host
    lazyGlobal('$lormerex', getBuiltIns);
    lazyGlobal('$java', getJavaHost);

    // Java sends events as JSON strings; they are emitted on process with the parsed arguments.
    global.emitNodeEventJson = function (eventName, json) {
        var args = [eventName];
        for (var i = 0; i < json.length; i++) {
            args.push(JSON.parse(json[i]));
        }
        process.emit.apply(process, args);
    };
})
