/*
 * Checks KeystrokeSDK through a tracked activity: how typed and deleted characters are counted,
 * classified and logged, that reset empties the data, and that a field resumed twice is still
 * hooked only once.
 */
package ai.norvaza.behaviour

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class KeystrokeTest : SdkTest() {

    @Test
    fun typedAndDeletedKeysAreCountedListedAndLogged() {
        val field = track().field
        "aB3!".forEach { field.append(it.toString()) }
        // Removes the "!" at index 3, so four additions and one deletion give totalKeys 5.
        field.text.delete(3, 4)

        val data = KeystrokeSDK.getData()
        assertEquals(5, data["totalKeys"])
        assertEquals(4, data["additions"])
        assertEquals(1, data["deletions"])
        val types = listOf("Lowercase Letter", "Uppercase Letter", "Digit", "Symbol")
        assertEquals(types, (data["keystrokes"] as List<*>).map { (it as Map<*, *>)["et"] })
        val logged = events("Character Input")
        assertEquals(types.map { "Character: $it, Element: Input field - Name" }, logged.map { it.getString("extra") })

        KeystrokeSDK.reset()
        assertEquals(0, KeystrokeSDK.getData()["totalKeys"])
        assertEquals(emptyList<Any>(), KeystrokeSDK.getData()["keystrokes"])
    }

    @Test
    fun equalLengthReplacementReportsNothingAndAFieldIsHookedOnce() {
        val controller = Robolectric.buildActivity(TrackedActivity::class.java)
        SenseBehaviour.initSDK(app, SenseBehaviourConfig(apiKey = "key-1", sense_id = "S-1"))
        val field = controller.setup().get().field
        // Resuming again must not hook the field a second time; with two hooks the append below
        // would count two additions instead of one.
        controller.pause().resume()

        field.append("ab")
        // Replacing two characters with two others leaves the length unchanged, which counts as
        // neither an addition nor a deletion.
        field.text.replace(0, 2, "xy")
        assertEquals(1, KeystrokeSDK.getData()["additions"])
        assertEquals(0, KeystrokeSDK.getData()["deletions"])
    }
}
