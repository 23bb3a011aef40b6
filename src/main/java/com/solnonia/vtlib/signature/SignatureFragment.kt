/*
 * Lets the user draw a signature on a gesture pad and hands it back as the hosting activity's
 * result. Tapping the clear control wipes the pad. Tapping the done control turns the drawn
 * gesture into a bitmap, Base64-encodes it with VbusServiceManager and puts it in the result
 * Intent under signatureResultKey with RESULT_OK, then finishes the activity. An empty pad gives
 * RESULT_CANCELED with an empty Intent. onCreateView must run before any click, since it assigns
 * gestureView.
 */
package com.solnonia.vtlib.signature

import android.app.Activity
import android.content.Intent
import android.gesture.GestureOverlayView
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.solnonia.vtlib.R
import com.solnonia.vtlib.util.BaseUserFragment
import com.solnonia.vtlib.util.VbusServiceManager

class SignatureFragment : BaseUserFragment(), View.OnClickListener {

    /**
     * Assigned in onCreateView, and reading it earlier throws, so click handling depends on the
     * view already existing.
     */
    private lateinit var gestureView: GestureOverlayView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_signature_change, container, false)

        gestureView = view.findViewById<View>(R.id.signaturePad) as GestureOverlayView
        // The !! makes a layout that lacks either button fail here at creation rather than at
        // click time.
        val clearBtn = view.findViewById<View>(R.id.signatureClearBtn)!!
        val doneBtn = view.findViewById<View>(R.id.signatureDoneBtn)!!

        clearBtn.setOnClickListener(this)
        doneBtn.setOnClickListener(this)

        return view
    }

    override fun onClick(v: View) {
        if (v.id == R.id.signatureClearBtn) {
            // Stops any pending fade before clear(true) removes the gesture with animation;
            // removeAllViews then drops any child views of the overlay.
            gestureView.cancelClearAnimation()
            gestureView.clear(true)
            gestureView.removeAllViews()
        } else if (v.id == R.id.signatureDoneBtn) {
            val signatureStr = encodeSignature(gestureView)
            val data = Intent()
            if (signatureStr != null) {
                data.putExtra(signatureResultKey, signatureStr)
                requireActivity().setResult(Activity.RESULT_OK, data)
            } else {
                requireActivity().setResult(Activity.RESULT_CANCELED, data)
            }
            requireActivity().finish()
        }
    }

    private fun encodeSignature(signPad: GestureOverlayView): String? {
        var result: String? = null

        val gesture = signPad.gesture

        if (null != gesture) {
            // The bitmap is the bounding box plus 5 pixels in each direction, with the stroke
            // drawn in black and no inset; a 200.7 x 80.2 box gives 205 x 85, since toInt
            // truncates.
            val bitmap = gesture.toBitmap(gesture.boundingBox.width().toInt() + 5,
                    gesture.boundingBox.height().toInt() + 5, 0, Color.BLACK)
            result = VbusServiceManager.bitmapToBase64(bitmap)
        }

        return result
    }

    companion object {

        /**
         * Key under which callers read the Base64 signature from the result Intent.
         */
        val signatureResultKey = "EXTRA_SIGNATURE_RESULT_KEY"

        fun newInstance(): SignatureFragment {
            val fragment = SignatureFragment()

            val args = Bundle()
            // An empty Bundle is attached, so arguments is non-null from the start.
            fragment.arguments = args

            return fragment
        }
    }
}
