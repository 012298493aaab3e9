/*
 * Wraps a title-less platform Dialog around the view_alert_dialog layout. Each setter returns the
 * same instance, so calls chain from builder() to show(). The message and button views sit in
 * lateinit fields, so any setter or show() called before builder() throws
 * UninitializedPropertyAccessException.
 */
package com.dorbevan.blenavi.ui

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.dorbevan.blenavi.R

/**
 * A message with up to two buttons. builder() must run first; each button runs its listener and
 * closes the dialog.
 */
class AlertDialog(private val context: Context) {
    private lateinit var dialog: Dialog
    private lateinit var txtMsg: TextView
    private lateinit var btnNeg: Button
    private lateinit var btnPos: Button

    fun builder(): AlertDialog {
        val view = LayoutInflater.from(context).inflate(R.layout.view_alert_dialog, null)
        txtMsg = view.findViewById<View>(R.id.txt_msg) as TextView
        btnNeg = view.findViewById<View>(R.id.btn_neg) as Button
        btnPos = view.findViewById<View>(R.id.btn_pos) as Button
        dialog = Dialog(context)
        // The platform accepts requestWindowFeature only before setContentView, so the order of
        // these two calls matters.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        return this
    }

    /** Hides the message and both buttons until they are set. */
    fun setGone(): AlertDialog {
        txtMsg.visibility = View.GONE
        btnNeg.visibility = View.GONE
        btnPos.visibility = View.GONE
        return this
    }

    fun setMsg(msg: String): AlertDialog {
        txtMsg.text = msg
        // Setting a message also undoes setGone for the message view.
        txtMsg.visibility = View.VISIBLE
        return this
    }

    fun setNegativeButton(text: String, listener: View.OnClickListener): AlertDialog {
        return setButton(btnNeg, text, listener)
    }

    fun setPositiveButton(text: String, listener: View.OnClickListener): AlertDialog {
        return setButton(btnPos, text, listener)
    }

    private fun setButton(button: Button, text: String, listener: View.OnClickListener): AlertDialog {
        button.text = text
        button.visibility = View.VISIBLE
        // Each call replaces the button's earlier click listener. The caller's listener runs
        // before dismiss, so a listener that throws leaves the dialog open.
        button.setOnClickListener { v ->
            listener.onClick(v)
            dialog.dismiss()
        }
        return this
    }

    fun show() {
        dialog.show()
    }
}
