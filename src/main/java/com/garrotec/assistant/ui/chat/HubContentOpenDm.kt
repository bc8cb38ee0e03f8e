/*
 * Zero-argument callback that passes its stored name to onOpenDm when invoked.
 */
package com.garrotec.assistant.ui.chat

internal class HubContentOpenDm(private val onOpenDm: (name: String) -> Unit, private val name: String) : Function0<Unit> {
    override fun invoke() {
        onOpenDm(name)
    }
}
