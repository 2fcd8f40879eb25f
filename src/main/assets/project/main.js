// Runs at the start: logs, registers the activity "main" (the app then opens it) and ends once its
// timer has fired.
console.log('main.js started');

// Called when the activity is created; the object returned is its delegate.
$lormerex.getUi().onLoaded('main', function (activityId) {
    console.log('activity main created');
    return {};
});

// The pending timer keeps the script running while the activity opens.
setTimeout(function () {
    console.log('timer fired');
}, 500);
