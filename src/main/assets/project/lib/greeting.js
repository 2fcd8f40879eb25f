// A module in a folder of the project, loaded by main.js with require.
exports.greeting = function (name) {
    return 'Hello from ' + name;
};
