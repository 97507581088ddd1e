/*
 * Suspends until api.stop() returns; it changes no other state itself.
 */
package app.valtalin.ui

suspend fun AppState.checkProfile() {
    api.stop()
}
