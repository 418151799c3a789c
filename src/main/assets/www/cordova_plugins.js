// The app's plugins (WebNotify, SendSignalRMessage, res/xml/config.xml) have no JavaScript modules.
cordova.define('cordova/plugin_list', function(require, exports, module) {
module.exports = [];
module.exports.metadata = {};
});
