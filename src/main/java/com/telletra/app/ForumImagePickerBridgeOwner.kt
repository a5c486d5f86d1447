/*
 * Keeps at most one ForumImagePickerBridge and tracks the host it is attached to and the engine
 * instance it serves. configure chooses between reusing the bridge through reattach and building a
 * new one through replace. Both paths close the previous host first. Activity teardown goes
 * through onActivityDestroyed: a finishing activity closes everything, and otherwise the bridge is
 * detached and kept only while it reports recoverable state. Lifecycle calls from a host that is
 * no longer current are ignored.
 */
package com.telletra.app

import android.content.Intent

internal class ForumImagePickerBridgeOwner {
    private var bridge: ForumImagePickerBridge? = null
    private var currentHost: ForumImagePickerHost? = null
    /**
     * Guards closeCurrentHost so the same host is never closed twice; after a detach, currentHost
     * can stay set while this is false.
     */
    private var currentHostAttached = false
    /**
     * Compared by reference (===), so an equal but distinct engine object still forces a new
     * bridge.
     */
    private var engineIdentity: Any? = null

    fun replace(newHost: ForumImagePickerHost): ForumImagePickerBridge {
        bridge?.close()
        closeCurrentHost()
        return ForumImagePickerBridge(newHost).also { created ->
            currentHost = newHost
            currentHostAttached = true
            bridge = created
        }
    }

    // The existing bridge is kept only while the engine instance stays the same.
    fun configure(newEngineIdentity: Any, newHost: ForumImagePickerHost): ForumImagePickerBridge {
        if (bridge == null) {
            engineIdentity = newEngineIdentity
            return replace(newHost)
        }
        if (engineIdentity === newEngineIdentity) {
            return reattach(newHost)
        }
        engineIdentity = newEngineIdentity
        return replace(newHost)
    }

    fun reattach(newHost: ForumImagePickerHost): ForumImagePickerBridge {
        val current = bridge ?: return replace(newHost)
        closeCurrentHost()
        currentHost = newHost
        currentHostAttached = true
        current.attach(newHost)
        return current
    }

    fun detachForActivityRecreation(callerHost: ForumImagePickerHost) {
        if (currentHost !== callerHost) return
        bridge?.let { current ->
            current.detachForActivityRecreation()
            closeCurrentHost()
            if (!current.hasRecoverableState()) {
                current.close()
                bridge = null
                currentHost = null
                engineIdentity = null
            }
        }
    }

    fun onActivityDestroyed(callerHost: ForumImagePickerHost, isFinishing: Boolean) {
        if (currentHost !== callerHost) return
        if (isFinishing) {
            close()
        } else {
            detachForActivityRecreation(callerHost)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        bridge?.onActivityResult(requestCode, resultCode, data) == true

    fun close() {
        bridge?.close()
        closeCurrentHost()
        bridge = null
        currentHost = null
        engineIdentity = null
    }

    private fun closeCurrentHost() {
        if (!currentHostAttached) return
        currentHost?.close()
        currentHostAttached = false
    }
}
