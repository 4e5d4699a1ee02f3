cordova.define('cqm.application', function(require, exports, module) {
var exec = require('cordova/exec');

module.exports = {
    // success({id, version, runtimeVersion})
    getApplicationInfo: function (success, error) {
        exec(success, error, 'CQMApplication', 'getApplicationInfo', []);
    },
    watchApplicationInfo: function (success, error) {
        exec(success, error, 'CQMApplication', 'watchApplicationInfo', []);
    }
};
});
