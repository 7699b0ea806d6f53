(function () {
    if (window.Dynapp || !window.DynappInterface) { return; }
    var bridge = window.DynappInterface;
    var next = 0;
    function callback(fn) {
        var name = '__dynappCallback' + (next++);
        window[name] = function (value) { delete window[name]; if (typeof fn === 'function') { fn(value); } };
        return name;
    }
    function text(value) { return typeof value === 'string' ? value : JSON.stringify(value); }
    window.Dynapp = {
        canHandleAction: function (action, done) { bridge.canHandleAction(action, callback(done)); },
        handleAction: function (action) { bridge.handleAction(text(action)); },
        getDataItemAsString: function (id, success, error) { bridge.getDataItemAsString(id, callback(success), callback(error)); },
        getDataItemAsBase64: function (id, success, error) { bridge.getDataItemAsBase64(id, callback(success), callback(error)); },
        getStatus: function (domain, done) { bridge.getStatus(domain, callback(done)); },
        getDataObject: function (request, includeHeaders, success, error) { bridge.getDataObject(text(request), !!includeHeaders, callback(success), callback(error)); },
        postDataObject: function (request, body, includeHeaders, success, error) { bridge.postDataObject(text(request), text(body), !!includeHeaders, callback(success), callback(error)); }
    };
})();
