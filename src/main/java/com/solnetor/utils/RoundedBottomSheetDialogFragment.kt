/*
 * Builds bottom sheet dialogs styled with R.style.BottomSheetDialogTheme. getTheme supplies that
 * style, and onCreateDialog passes the theme property into each BottomSheetDialog it creates.
 */
package com.solnetor.utils

import android.app.Dialog
import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.solnetor.R

open class RoundedBottomSheetDialogFragment : BottomSheetDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }
}
