// Runs at the start: logs, opens the activity "main" with a line of text, and ends once its timer
// has fired.
console.log('main.js started');

// Called when the activity "main" is created, with its id; the object returned is its delegate.
$lormerex.getUi().onLoaded('main', function (id) {
    var activity = Object.create($java.findClass('org.lormerex.autojspro.v8.api.ui.V8ScriptExecuteActivity').prototype);
    $java.__makeReference(activity, id);
    return {
        __onCreate: function (savedInstanceState) {
            activity.super_onCreate(savedInstanceState);
            var text = new ($java.findClass('android.widget.TextView'))(activity);
            text.setText(require('./lib/greeting.js').greeting('main.js'));
            activity.setContentView(text);
            console.log('activity main created');
        }
    };
});

// The pending timer keeps the script running while the activity opens.
setTimeout(function () {
    console.log('timer fired');
}, 500);
