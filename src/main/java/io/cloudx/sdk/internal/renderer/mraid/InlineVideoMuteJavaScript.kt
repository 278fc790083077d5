/*
 * Holds a JavaScript policy, as a Kotlin string, that keeps every `<video>` in a page and in its
 * open shadow roots muted unless a recent user activation allowed sound. At start, the script
 * caches native getters and methods. It then replaces muted, defaultMuted, play, load, the src
 * setters, setAttribute, removeAttribute, attachShadow and document open/write/writeln/close with
 * non-configurable wrappers that call those cached natives. installRootPolicy runs once per root:
 * it adds capture-phase listeners, mutes videos already present, recurses into open shadow roots
 * and starts a MutationObserver on src attributes and child lists. ALLOWED_ORIGINS pairs the
 * script with the wildcard origin.
 */
package io.cloudx.sdk.internal.renderer.mraid

/**
 * JavaScript that keeps inline `<video>` elements muted unless a trusted user gesture
 * activates the video's own controls (native `controls` or an element marked with
 * `data-video-control-for`). Denied unmute attempts are reported once per resource through
 * `window.clxInlineVideoMute.onUnmuteDenied()`.
 */
internal object InlineVideoMuteJavaScript {
    /**
     * Sound is granted per video and per resource. An isTrusted pointer, touch, key or click event
     * marks a video as activated until a zero-delay timeout clears the mark, if its composed path
     * hits the video with controls=true or an element whose data-video-control-for id resolves in
     * the same root to a video. Setting muted=false during that window stores the video's current
     * token object in authorizedResources. Tokens are compared by identity. When the URL changes,
     * or load, a src setter, a source node or loadstart/emptied signals a change, a fresh token
     * clears the grant, the activation and the denial flag.
     */
    internal val SCRIPT: String = """
        (function() {
          var reflectApply = Reflect.apply;
          var getOwnPropertyDescriptor = Object.getOwnPropertyDescriptor;
          var defineProperty = Object.defineProperty;
          var stringToLowerCaseIntrinsic = String.prototype.toLowerCase;

          var weakSetPrototype = WeakSet.prototype;
          var weakSetHasIntrinsic = weakSetPrototype.has;
          var weakSetAddIntrinsic = weakSetPrototype.add;
          var weakSetDeleteIntrinsic = weakSetPrototype.delete;
          var weakMapPrototype = WeakMap.prototype;
          var weakMapGetIntrinsic = weakMapPrototype.get;
          var weakMapSetIntrinsic = weakMapPrototype.set;
          var weakMapDeleteIntrinsic = weakMapPrototype.delete;

          var nodeTypeDescriptor = getOwnPropertyDescriptor(Node.prototype, 'nodeType');
          var nodeTypeGetter = nodeTypeDescriptor && nodeTypeDescriptor.get;
          var parentNodeDescriptor = getOwnPropertyDescriptor(Node.prototype, 'parentNode');
          var parentNodeGetter = parentNodeDescriptor && parentNodeDescriptor.get;
          var getRootNodeDescriptor = getOwnPropertyDescriptor(Node.prototype, 'getRootNode');
          var getRootNodeIntrinsic = getRootNodeDescriptor && getRootNodeDescriptor.value;
          var elementPrototype = Element.prototype;
          var tagNameDescriptor = getOwnPropertyDescriptor(elementPrototype, 'tagName');
          var tagNameGetter = tagNameDescriptor && tagNameDescriptor.get;
          var hasAttributeIntrinsic = elementPrototype.hasAttribute;
          var setAttributeIntrinsic = elementPrototype.setAttribute;
          var removeAttributeIntrinsic = elementPrototype.removeAttribute;
          var getAttributeIntrinsic = elementPrototype.getAttribute;
          var elementQuerySelectorAll = elementPrototype.querySelectorAll;
          var attachShadowIntrinsic = elementPrototype.attachShadow;
          var shadowRootGetterDescriptor = getOwnPropertyDescriptor(elementPrototype, 'shadowRoot');
          var shadowRootGetter = shadowRootGetterDescriptor && shadowRootGetterDescriptor.get;

          var documentPrototype = Document.prototype;
          var documentQuerySelectorAll = documentPrototype.querySelectorAll;
          var documentGetElementByIdIntrinsic = documentPrototype.getElementById;
          var documentOpenIntrinsic = documentPrototype.open;
          var documentWriteIntrinsic = documentPrototype.write;
          var documentWritelnIntrinsic = documentPrototype.writeln;
          var documentCloseIntrinsic = documentPrototype.close;
          var readyStateGetterDescriptor = getOwnPropertyDescriptor(documentPrototype, 'readyState');
          var readyStateGetter = readyStateGetterDescriptor && readyStateGetterDescriptor.get;

          var fragmentPrototype = DocumentFragment.prototype;
          var fragmentQuerySelectorAll = fragmentPrototype.querySelectorAll;
          var fragmentGetElementByIdDescriptor =
              getOwnPropertyDescriptor(fragmentPrototype, 'getElementById');
          var fragmentGetElementByIdIntrinsic =
              fragmentGetElementByIdDescriptor && fragmentGetElementByIdDescriptor.value;

          var setTimeoutIntrinsic = window.setTimeout;
          // The per-video authorization must survive from the capture-phase activation listener
          // into the target-phase creative handler that calls video.muted = false. On Android
          // WebView, a queueMicrotask-scheduled cleanup runs before that target-phase
          // handler, revoking the authorization too early and making every
          // data-video-control-for unmute fail closed. A zero-delay timeout fires on the
          // next macrotask instead, which is after the current event dispatch but before any
          // later script-driven unmute, so the authorization covers exactly the synchronous
          // unmute the gesture directly causes.
          var scheduleExpiry = function(fn) { invoke(setTimeoutIntrinsic, window, [fn, 0]); };

          var eventTargetPrototype = EventTarget.prototype;
          var addEventListenerIntrinsic = eventTargetPrototype.addEventListener;
          var eventPrototype = Event.prototype;
          var eventTargetDescriptor = getOwnPropertyDescriptor(eventPrototype, 'target');
          var eventTargetGetter = eventTargetDescriptor && eventTargetDescriptor.get;
          var eventComposedPathDescriptor =
              getOwnPropertyDescriptor(eventPrototype, 'composedPath');
          var eventComposedPathIntrinsic =
              eventComposedPathDescriptor && eventComposedPathDescriptor.value;
          var trustedEventProbe = new Event('inline-video-policy');
          var isTrustedDescriptor =
              getOwnPropertyDescriptor(eventPrototype, 'isTrusted') ||
              getOwnPropertyDescriptor(trustedEventProbe, 'isTrusted');
          var isTrustedGetter = isTrustedDescriptor && isTrustedDescriptor.get;

          var mutationObserverConstructor = window.MutationObserver;
          var mutationObserverObserveIntrinsic =
              mutationObserverConstructor && mutationObserverConstructor.prototype.observe;
          var mutationRecordPrototype = window.MutationRecord && MutationRecord.prototype;
          var mutationTypeDescriptor = mutationRecordPrototype &&
              getOwnPropertyDescriptor(mutationRecordPrototype, 'type');
          var mutationTargetDescriptor = mutationRecordPrototype &&
              getOwnPropertyDescriptor(mutationRecordPrototype, 'target');
          var mutationAddedNodesDescriptor = mutationRecordPrototype &&
              getOwnPropertyDescriptor(mutationRecordPrototype, 'addedNodes');
          var mutationRemovedNodesDescriptor = mutationRecordPrototype &&
              getOwnPropertyDescriptor(mutationRecordPrototype, 'removedNodes');
          var mutationTypeGetter = mutationTypeDescriptor && mutationTypeDescriptor.get;
          var mutationTargetGetter = mutationTargetDescriptor && mutationTargetDescriptor.get;
          var mutationAddedNodesGetter =
              mutationAddedNodesDescriptor && mutationAddedNodesDescriptor.get;
          var mutationRemovedNodesGetter =
              mutationRemovedNodesDescriptor && mutationRemovedNodesDescriptor.get;

          var mediaPrototype = HTMLMediaElement.prototype;
          var mutedDescriptor = getOwnPropertyDescriptor(mediaPrototype, 'muted');
          var defaultMutedDescriptor = getOwnPropertyDescriptor(mediaPrototype, 'defaultMuted');
          var playDescriptor = getOwnPropertyDescriptor(mediaPrototype, 'play');
          var loadDescriptor = getOwnPropertyDescriptor(mediaPrototype, 'load');
          var srcDescriptor = getOwnPropertyDescriptor(mediaPrototype, 'src');
          var currentSrcDescriptor = getOwnPropertyDescriptor(mediaPrototype, 'currentSrc');
          var controlsDescriptor = getOwnPropertyDescriptor(mediaPrototype, 'controls');
          var mutedGetter = mutedDescriptor && mutedDescriptor.get;
          var mutedSetter = mutedDescriptor && mutedDescriptor.set;
          var defaultMutedGetter = defaultMutedDescriptor && defaultMutedDescriptor.get;
          var defaultMutedSetter = defaultMutedDescriptor && defaultMutedDescriptor.set;
          var playIntrinsic = playDescriptor && playDescriptor.value;
          var loadIntrinsic = loadDescriptor && loadDescriptor.value;
          var srcGetter = srcDescriptor && srcDescriptor.get;
          var srcSetter = srcDescriptor && srcDescriptor.set;
          var currentSrcGetter = currentSrcDescriptor && currentSrcDescriptor.get;
          var controlsGetter = controlsDescriptor && controlsDescriptor.get;

          var sourcePrototype = window.HTMLSourceElement && HTMLSourceElement.prototype;
          var sourceSrcDescriptor =
              sourcePrototype && getOwnPropertyDescriptor(sourcePrototype, 'src');
          var sourceSrcGetter = sourceSrcDescriptor && sourceSrcDescriptor.get;
          var sourceSrcSetter = sourceSrcDescriptor && sourceSrcDescriptor.set;

          var resourceTokens = new WeakMap();
          var resourceUrls = new WeakMap();
          var authorizedResources = new WeakMap();
          var controlActivatedVideos = new WeakSet();
          var deniedReportedVideos = new WeakSet();
          var observedRoots = new WeakSet();

          function invoke(fn, receiver, args) {
            return reflectApply(fn, receiver, args);
          }

          function weakHas(set, value) {
            return invoke(weakSetHasIntrinsic, set, [value]);
          }

          function weakAdd(set, value) {
            invoke(weakSetAddIntrinsic, set, [value]);
          }

          function weakDelete(set, value) {
            invoke(weakSetDeleteIntrinsic, set, [value]);
          }

          function weakMapGet(map, key) {
            return invoke(weakMapGetIntrinsic, map, [key]);
          }

          function weakMapSet(map, key, value) {
            invoke(weakMapSetIntrinsic, map, [key, value]);
          }

          function weakMapDelete(map, key) {
            invoke(weakMapDeleteIntrinsic, map, [key]);
          }

          function lowerCase(value) {
            try {
              return invoke(stringToLowerCaseIntrinsic, String(value), []);
            } catch (e) {
              return '';
            }
          }

          function isVideo(value) {
            if (!value) { return false; }
            try {
              var tagName = invoke(tagNameGetter, value, []);
              return tagName === 'VIDEO' || tagName === 'video';
            } catch (e) {
              return false;
            }
          }

          function isSource(value) {
            if (!value) { return false; }
            try {
              var tagName = invoke(tagNameGetter, value, []);
              return tagName === 'SOURCE' || tagName === 'source';
            } catch (e) {
              return false;
            }
          }

          function isElement(value) {
            if (!value) { return false; }
            try {
              return invoke(nodeTypeGetter, value, []) === 1;
            } catch (e) {
              return false;
            }
          }

          function isTrusted(event) {
            if (!isTrustedGetter) { return false; }
            try {
              return !!invoke(isTrustedGetter, event, []);
            } catch (e) {
              return false;
            }
          }

          function eventVideo(event) {
            if (!event) { return null; }
            if (eventTargetGetter) {
              try {
                var target = invoke(eventTargetGetter, event, []);
                if (isVideo(target)) { return target; }
              } catch (e) {}
            }
            if (eventComposedPathIntrinsic) {
              try {
                var path = invoke(eventComposedPathIntrinsic, event, []);
                for (var i = 0; i < path.length; i++) {
                  if (isVideo(path[i])) { return path[i]; }
                }
              } catch (e) {}
            }
            return null;
          }

          function mutationValue(getter, mutation) {
            if (!getter) { return null; }
            try {
              return invoke(getter, mutation, []);
            } catch (e) {
              return null;
            }
          }

          function nativeMuted(video) {
            try {
              return !!invoke(mutedGetter, video, []);
            } catch (e) {
              return true;
            }
          }

          function currentResourceUrl(video) {
            try {
              var currentSrc = invoke(currentSrcGetter, video, []);
              if (currentSrc) { return currentSrc; }
            } catch (e) {}
            try {
              return invoke(srcGetter, video, []) || '';
            } catch (e) {
              return '';
            }
          }

          function establishResourceToken(video) {
            var token = {};
            weakMapSet(resourceTokens, video, token);
            weakMapSet(resourceUrls, video, currentResourceUrl(video));
            return token;
          }

          // A genuine resource change revokes the prior resource's authorization,
          // control-surface activation, and per-video denial dedup so the new
          // resource starts from a clean policy state.
          function replaceResourceToken(video) {
            var token = establishResourceToken(video);
            weakMapDelete(authorizedResources, video);
            weakDelete(controlActivatedVideos, video);
            weakDelete(deniedReportedVideos, video);
            return token;
          }

          function resourceToken(video) {
            var url = currentResourceUrl(video);
            var token = weakMapGet(resourceTokens, video);
            if (!token) {
              // First-ever token creation: nothing to revoke on a video that has
              // never had a token. Clearing the denial dedup here would wipe a
              // flag set moments earlier in the same muted-setter denial path,
              // letting a looping denied unmute emit a second signal on the
              // same resource.
              token = establishResourceToken(video);
            } else if (weakMapGet(resourceUrls, video) !== url) {
              token = replaceResourceToken(video);
            }
            return token;
          }

          function resourceIsAuthorized(video) {
            var token = resourceToken(video);
            if (weakMapGet(authorizedResources, video) === token) { return true; }
            weakMapDelete(authorizedResources, video);
            return false;
          }

          function forceVideoMuted(video) {
            if (!isVideo(video) || resourceIsAuthorized(video)) { return; }
            try {
              if (!invoke(hasAttributeIntrinsic, video, ['muted'])) {
                invoke(setAttributeIntrinsic, video, ['muted', '']);
              }
            } catch (e) {}
            try { invoke(defaultMutedSetter, video, [true]); } catch (e) {}
            try { invoke(mutedSetter, video, [true]); } catch (e) {}
          }

          function canAuthorizeAudio(video) {
            // No started-resource precondition: a creative that shows a poster frame and
            // expects one user tap on its control to both begin playback and turn on sound
            // is a legitimate, user-initiated flow. The trusted-gesture + control-surface
            // gate (controlActivatedVideos, populated only by activationEvent) is the sole
            // authorization gate; the play/playing mute enforcement still re-mutes any
            // video that was not authorized through that gate.
            return isVideo(video) && weakHas(controlActivatedVideos, video);
          }

          function reportUnmuteDenied(video) {
            if (!isVideo(video)) { return; }
            if (weakHas(deniedReportedVideos, video)) { return; }
            weakAdd(deniedReportedVideos, video);
            try {
              var bridge = window.clxInlineVideoMute;
              if (bridge && bridge.onUnmuteDenied) { bridge.onUnmuteDenied(); }
            } catch (e) {}
          }

          function videoForControlEvent(event) {
            var path = null;
            if (eventComposedPathIntrinsic) {
              try { path = invoke(eventComposedPathIntrinsic, event, []); } catch (e) {}
            }
            if (!path) {
              if (!eventTargetGetter) { return null; }
              try { path = [invoke(eventTargetGetter, event, [])]; }
              catch (e) { return null; }
            }
            for (var i = 0; i < path.length; i++) {
              var node = path[i];
              if (isVideo(node)) {
                try {
                  if (invoke(controlsGetter, node, []) === true) { return node; }
                } catch (e) {}
                continue;
              }
              var videoId = null;
              try {
                if (isElement(node)) {
                  videoId = invoke(getAttributeIntrinsic, node, ['data-video-control-for']);
                }
              } catch (e) {}
              if (!videoId) { continue; }
              try {
                var root = invoke(getRootNodeIntrinsic, node, []);
                var video = root === document
                    ? invoke(documentGetElementByIdIntrinsic, root, [videoId])
                    : (fragmentGetElementByIdIntrinsic &&
                        invoke(fragmentGetElementByIdIntrinsic, root, [videoId]));
                if (isVideo(video)) { return video; }
              } catch (e) {}
            }
            return null;
          }

          function activationEvent(event) {
            if (!isTrusted(event)) { return; }
            var video = videoForControlEvent(event);
            if (!video) { return; }
            weakAdd(controlActivatedVideos, video);
            scheduleExpiry(function() { weakDelete(controlActivatedVideos, video); });
          }

          function enforcePlaybackMute(event) {
            var video = eventVideo(event);
            if (!isVideo(video)) { return; }
            forceVideoMuted(video);
          }

          function enforceResourceTransition(event) {
            var video = eventVideo(event);
            if (!isVideo(video)) { return; }
            replaceResourceToken(video);
            forceVideoMuted(video);
          }

          function enforceVolumePolicy(event) {
            var video = eventVideo(event);
            if (!isVideo(video)) { return; }
            if (nativeMuted(video)) {
              weakMapDelete(authorizedResources, video);
              return;
            }
            if (resourceIsAuthorized(video)) { return; }
            // Authorization requires the control-surface path (canAuthorizeAudio), the same
            // gate used everywhere else. A trusted volumechange on a controls=true video used
            // to authorize on its own, with no control-surface check: redundant for legitimate
            // use, since a real native-controls tap is a trusted gesture that canAuthorizeAudio
            // already covers, and strictly weaker than the contract -- any path that flips real
            // muted state while bypassing the muted setter could ride one trusted volumechange
            // into a durable grant. Mirrors the iOS removal in CLXCoreRendererWebView.m; the
            // contract is shared, so it is decided once and applied on both platforms.
            if (canAuthorizeAudio(video)) {
              weakMapSet(authorizedResources, video, resourceToken(video));
              return;
            }
            forceVideoMuted(video);
          }

          function owningVideo(node) {
            var current = node;
            while (current) {
              if (isVideo(current)) { return current; }
              try {
                current = invoke(parentNodeGetter, current, []);
              } catch (e) {
                return null;
              }
            }
            return null;
          }

          function revokeOwningVideo(node) {
            var video = owningVideo(node);
            if (!video) { return; }
            replaceResourceToken(video);
            forceVideoMuted(video);
          }

          function selectAll(root, selector) {
            try {
              if (root === document) {
                return invoke(documentQuerySelectorAll, root, [selector]);
              }
              if (isElement(root)) {
                return invoke(elementQuerySelectorAll, root, [selector]);
              }
              return invoke(fragmentQuerySelectorAll, root, [selector]);
            } catch (e) {
              return [];
            }
          }

          function getOpenShadowRoot(element) {
            if (!shadowRootGetter) { return null; }
            try {
              return invoke(shadowRootGetter, element, []);
            } catch (e) {
              return null;
            }
          }

          function scanForVideosAndRoots(root) {
            if (!root) { return; }
            forceVideoMuted(root);

            var videos = selectAll(root, 'video');
            for (var i = 0; i < videos.length; i++) {
              forceVideoMuted(videos[i]);
            }

            if (isElement(root)) {
              var ownShadowRoot = getOpenShadowRoot(root);
              if (ownShadowRoot) { installRootPolicy(ownShadowRoot); }
            }
            var elements = selectAll(root, '*');
            for (var j = 0; j < elements.length; j++) {
              var shadowRoot = getOpenShadowRoot(elements[j]);
              if (shadowRoot) { installRootPolicy(shadowRoot); }
            }
          }

          function observeRoot(root) {
            if (!mutationObserverConstructor || !mutationObserverObserveIntrinsic) { return; }
            try {
              var observer = new mutationObserverConstructor(function(mutations) {
                for (var i = 0; i < mutations.length; i++) {
                  var mutation = mutations[i];
                  var mutationType = mutationValue(mutationTypeGetter, mutation);
                  var mutationTarget = mutationValue(mutationTargetGetter, mutation);
                  if (mutationType === 'attributes') {
                    revokeOwningVideo(mutationTarget);
                    continue;
                  }
                  var added = mutationValue(mutationAddedNodesGetter, mutation);
                  if (added) {
                    for (var j = 0; j < added.length; j++) {
                      scanForVideosAndRoots(added[j]);
                      if (isSource(added[j])) { revokeOwningVideo(added[j]); }
                    }
                  }
                  var removed = mutationValue(mutationRemovedNodesGetter, mutation);
                  if (removed) {
                    for (var k = 0; k < removed.length; k++) {
                      if (isSource(removed[k])) {
                        revokeOwningVideo(mutationTarget);
                      }
                    }
                  }
                }
              });
              invoke(mutationObserverObserveIntrinsic, observer, [
                root,
                { attributes: true, attributeFilter: ['src'], childList: true, subtree: true }
              ]);
            } catch (e) {}
          }

          function addRootListener(root, type, listener) {
            try {
              invoke(addEventListenerIntrinsic, root, [type, listener, true]);
            } catch (e) {}
          }

          function installRootPolicy(root) {
            if (!root || weakHas(observedRoots, root)) { return; }
            weakAdd(observedRoots, root);
            addRootListener(root, 'pointerdown', activationEvent);
            addRootListener(root, 'touchstart', activationEvent);
            addRootListener(root, 'touchend', activationEvent);
            addRootListener(root, 'pointerup', activationEvent);
            // keydown keeps keyboard and assistive-technology users on parity with
            // touch/pointer gestures. The unified set is the union of iOS and Android
            // activation phases so a creative that unmutes from any of them behaves
            // identically on both platforms.
            addRootListener(root, 'keydown', activationEvent);
            addRootListener(root, 'click', activationEvent);
            addRootListener(root, 'play', enforcePlaybackMute);
            addRootListener(root, 'playing', enforcePlaybackMute);
            addRootListener(root, 'loadstart', enforceResourceTransition);
            addRootListener(root, 'emptied', enforceResourceTransition);
            addRootListener(root, 'volumechange', enforceVolumePolicy);
            scanForVideosAndRoots(root);
            observeRoot(root);
          }

          function reinstallDocumentPolicy(doc) {
            weakDelete(observedRoots, doc);
            installRootPolicy(doc);
          }

          if (mutedDescriptor) {
            try {
              defineProperty(mediaPrototype, 'muted', {
                configurable: false,
                enumerable: mutedDescriptor.enumerable,
                get: mutedGetter,
                set: function(value) {
                  if (!isVideo(this)) {
                    invoke(mutedSetter, this, [value]);
                    return;
                  }
                  if (!value) {
                    if (!canAuthorizeAudio(this)) {
                      reportUnmuteDenied(this);
                      forceVideoMuted(this);
                      return;
                    }
                    weakMapSet(authorizedResources, this, resourceToken(this));
                  } else {
                    weakMapDelete(authorizedResources, this);
                  }
                  invoke(mutedSetter, this, [value]);
                }
              });
            } catch (e) {}
          }

          if (defaultMutedDescriptor) {
            try {
              defineProperty(mediaPrototype, 'defaultMuted', {
                configurable: false,
                enumerable: defaultMutedDescriptor.enumerable,
                get: defaultMutedGetter,
                set: function(value) {
                  if (!isVideo(this)) {
                    invoke(defaultMutedSetter, this, [value]);
                    return;
                  }
                  if (!value && !canAuthorizeAudio(this)) {
                    invoke(defaultMutedSetter, this, [true]);
                    return;
                  }
                  invoke(defaultMutedSetter, this, [value]);
                }
              });
            } catch (e) {}
          }

          if (playDescriptor) {
            try {
              defineProperty(mediaPrototype, 'play', {
                configurable: false,
                enumerable: playDescriptor.enumerable,
                writable: false,
                value: function() {
                  forceVideoMuted(this);
                  return invoke(playIntrinsic, this, arguments);
                }
              });
            } catch (e) {}
          }

          if (loadDescriptor) {
            try {
              defineProperty(mediaPrototype, 'load', {
                configurable: false,
                enumerable: loadDescriptor.enumerable,
                writable: false,
                value: function() {
                  if (isVideo(this)) {
                    replaceResourceToken(this);
                    forceVideoMuted(this);
                  }
                  return invoke(loadIntrinsic, this, arguments);
                }
              });
            } catch (e) {}
          }

          if (srcDescriptor) {
            try {
              defineProperty(mediaPrototype, 'src', {
                configurable: false,
                enumerable: srcDescriptor.enumerable,
                get: srcGetter,
                set: function(value) {
                  if (isVideo(this)) { replaceResourceToken(this); }
                  invoke(srcSetter, this, [value]);
                  if (isVideo(this)) {
                    replaceResourceToken(this);
                    forceVideoMuted(this);
                  }
                }
              });
            } catch (e) {}
          }

          if (sourcePrototype && sourceSrcDescriptor && sourceSrcGetter && sourceSrcSetter) {
            try {
              defineProperty(sourcePrototype, 'src', {
                configurable: false,
                enumerable: sourceSrcDescriptor.enumerable,
                get: sourceSrcGetter,
                set: function(value) {
                  revokeOwningVideo(this);
                  invoke(sourceSrcSetter, this, [value]);
                  revokeOwningVideo(this);
                }
              });
            } catch (e) {}
          }

          try {
            defineProperty(elementPrototype, 'setAttribute', {
              configurable: false,
              enumerable: false,
              writable: false,
              value: function(name, value) {
                var isMediaSrc = lowerCase(name) === 'src' &&
                    (isVideo(this) || isSource(this));
                if (isMediaSrc) { revokeOwningVideo(this); }
                var result = invoke(setAttributeIntrinsic, this, [name, value]);
                if (isMediaSrc) { revokeOwningVideo(this); }
                return result;
              }
            });
          } catch (e) {}

          try {
            defineProperty(elementPrototype, 'removeAttribute', {
              configurable: false,
              enumerable: false,
              writable: false,
              value: function(name) {
                var isMediaSrc = lowerCase(name) === 'src' &&
                    (isVideo(this) || isSource(this));
                if (isMediaSrc) { revokeOwningVideo(this); }
                var result = invoke(removeAttributeIntrinsic, this, [name]);
                if (isMediaSrc) { revokeOwningVideo(this); }
                return result;
              }
            });
          } catch (e) {}

          if (attachShadowIntrinsic) {
            try {
              defineProperty(elementPrototype, 'attachShadow', {
                configurable: false,
                enumerable: false,
                writable: false,
                value: function() {
                  var root = invoke(attachShadowIntrinsic, this, arguments);
                  installRootPolicy(root);
                  return root;
                }
              });
            } catch (e) {}
          }

          try {
            defineProperty(documentPrototype, 'open', {
              configurable: false,
              enumerable: false,
              writable: false,
              value: function() {
                var result = invoke(documentOpenIntrinsic, this, arguments);
                reinstallDocumentPolicy(this);
                return result;
              }
            });
          } catch (e) {}

          try {
            defineProperty(documentPrototype, 'write', {
              configurable: false,
              enumerable: false,
              writable: false,
              value: function() {
                if (readyStateGetter && invoke(readyStateGetter, this, []) !== 'loading') {
                  invoke(documentOpenIntrinsic, this, []);
                  reinstallDocumentPolicy(this);
                }
                var result = invoke(documentWriteIntrinsic, this, arguments);
                scanForVideosAndRoots(this);
                return result;
              }
            });
          } catch (e) {}

          try {
            defineProperty(documentPrototype, 'writeln', {
              configurable: false,
              enumerable: false,
              writable: false,
              value: function() {
                if (readyStateGetter && invoke(readyStateGetter, this, []) !== 'loading') {
                  invoke(documentOpenIntrinsic, this, []);
                  reinstallDocumentPolicy(this);
                }
                var result = invoke(documentWritelnIntrinsic, this, arguments);
                scanForVideosAndRoots(this);
                return result;
              }
            });
          } catch (e) {}

          try {
            defineProperty(documentPrototype, 'close', {
              configurable: false,
              enumerable: false,
              writable: false,
              value: function() {
                var result = invoke(documentCloseIntrinsic, this, arguments);
                scanForVideosAndRoots(this);
                return result;
              }
            });
          } catch (e) {}

          installRootPolicy(document);
        })();
    """.trimIndent()

    /**
     * Origins the script applies to: any origin.
     */
    internal val ALLOWED_ORIGINS: Set<String> = setOf("*")
}
