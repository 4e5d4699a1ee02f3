cordova.define('cordova/plugin_list', function(require, exports, module) {
module.exports = [
    {
        "file": "plugins/cqm/application.js",
        "id": "cqm.application",
        "clobbers": [
            "cqm.application"
        ]
    },
    {
        "file": "plugins/cqm/device.js",
        "id": "cqm.device",
        "clobbers": [
            "cqm.device"
        ]
    },
    {
        "file": "plugins/cqm/context.js",
        "id": "cqm.context",
        "clobbers": [
            "cqm.context"
        ]
    },
    {
        "file": "plugins/cqm/user.js",
        "id": "cqm.user",
        "clobbers": [
            "cqm.user"
        ]
    }
];
});
