/*
 * Builds a screen in code with a text field, a button and a 200-line list, calling initSDK before
 * any view exists and startTracking only after setContentView, so the views are already in the
 * window when tracking begins. The views are public lateinit fields so that ExampleRunner can type
 * into, tap and scroll them.
 */
package ai.norvaza.behaviour.example

import ai.norvaza.behaviour.SenseBehaviour
import ai.norvaza.behaviour.SenseBehaviourConfig
import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** A host app's screen that uses the SDK: a name field, a button and a long list. */
class ExampleActivity : Activity() {
    lateinit var nameField: EditText
    lateinit var continueButton: Button
    lateinit var list: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SenseBehaviour.initSDK(this, SenseBehaviourConfig(apiKey = "example-api-key", sense_id = "example-user-1"))

        nameField = EditText(this).apply { hint = "Your name" }
        continueButton = Button(this).apply { text = "Continue" }
        list = ScrollView(this).apply {
            addView(TextView(context).apply { text = (1..200).joinToString("\n") { "Item $it" } })
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(nameField)
            addView(continueButton)
            // Width -1 is MATCH_PARENT, and a height of 0 with weight 1 gives the list all the
            // height left under the field and the button.
            addView(list, LinearLayout.LayoutParams(-1, 0, 1f))
        })

        SenseBehaviour.startTracking(this)
    }
}
