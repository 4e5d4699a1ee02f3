cordova.define('cqm.device', function(require, exports, module) {
var exec = require('cordova/exec');

module.exports = {
    // success({class: "Tablet" or "Phone"})
    getDeviceInfo: function (success, error) {
        exec(success, error, 'CQMDevice', 'getDeviceInfo', []);
    }
};
});
