cordova.define('cqm.context', function(require, exports, module) {
var exec = require('cordova/exec');

function call(action, args, success, error) {
    exec(success, error, 'CQMContext', action, args);
}

module.exports = {
    // success({type, entity, collection, nextEntity, previousEntity})
    getInfo: function (success, error) {
        call('getInfo', [], success, error);
    },
    // Image calls answer with a file URL of the downloaded image.
    getThumbnailImage: function (width, height, entityId, success, error) {
        call('getThumbnailImage', [width, height, entityId], success, error);
    },
    getBackgroundImage: function (width, height, entityId, success, error) {
        call('getBackgroundImage', [width, height, entityId], success, error);
    },
    getSocialSharingImage: function (width, height, entityId, success, error) {
        call('getSocialSharingImage', [width, height, entityId], success, error);
    },
    // entityType: "article", "banner", "dynamicBanner" or "view"
    getEntity: function (entityName, entityType, isRefresh, success, error) {
        call('getEntity', [entityName, entityType, !!isRefresh], success, error);
    },
    // success({hasNextPage, entities, parentId, parentVersion, parentVisibilityHash})
    getChildren: function (entityId, version, visibilityHash, success, error) {
        call('getChildren', [entityId, version, visibilityHash], success, error);
    },
    getNextPage: function (entityId, version, visibilityHash, success, error) {
        call('getNextPage', [entityId, version, visibilityHash], success, error);
    },
    // entities: [[entityType, entityName], ...]; success([{entityName, isEntitled}, ...])
    getEntitlementInfo: function (entities, success, error) {
        call('getEntitlementInfo', [entities], success, error);
    },
    // success({pageNumber, totalPageCount})
    getContentLocation: function (success, error) {
        call('getContentLocation', [], success, error);
    }
};
});
