/*
 * The branches settings tab: the shop's branch accounts with add, edit and delete (through
 * AuthManager, which keeps the branch limit) and the branch this computer works in.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.domain.model.Branch
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.presentation.viewmodel.PosUiState
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.reloadBranches
import com.velrovel.souqpulse.presentation.viewmodel.switchBranch
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.AuthManager
import com.velrovel.souqpulse.utils.LocalAppLanguage
import com.velrovel.souqpulse.utils.AuthManager.BranchResult
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What an add or edit result tells the user. */
private fun branchResultText(lang: AppLanguage, r: BranchResult): String = when (r) {
    // Each result gets its text in the three languages tr takes; BranchesTab shows OK as its green
    // status line, and BranchDialog shows every other value as its error line.
    BranchResult.OK -> tr(lang, "Branch saved", "تم حفظ الفرع", "শাখা সংরক্ষিত হয়েছে")
    BranchResult.NAME_REQUIRED -> tr(lang, "Enter the branch name", "أدخل اسم الفرع", "শাখার নাম লিখুন")
    BranchResult.NAME_IN_USE -> tr(lang, "This name is already in use", "هذا الاسم مستخدم", "এই নাম ব্যবহার হচ্ছে")
    BranchResult.EMAIL_INVALID -> tr(lang, "Enter a valid email", "أدخل بريدًا صحيحًا", "সঠিক ইমেইল লিখুন")
    BranchResult.EMAIL_IN_USE -> tr(lang, "This email is already in use", "هذا البريد مستخدم", "এই ইমেইল ব্যবহার হচ্ছে")
    BranchResult.PASSWORD_SHORT -> tr(lang, "The password needs at least 6 characters", "كلمة المرور 6 أحرف على الأقل", "পাসওয়ার্ড কমপক্ষে ৬ অক্ষর")
    BranchResult.PIN_INVALID -> tr(lang, "The PIN must be 4 digits", "الرمز 4 أرقام", "পিন ৪ অঙ্কের হতে হবে")
    BranchResult.PIN_IN_USE -> tr(lang, "This PIN is already in use", "هذا الرمز مستخدم", "এই পিন ব্যবহার হচ্ছে")
    BranchResult.LIMIT -> tr(lang, "Your package allows no more branches", "باقتك لا تسمح بفروع أخرى", "আপনার প্যাকেজে আর শাখা যোগ করা যাবে না")
    BranchResult.FAILED -> tr(lang, "Could not save the branch", "تعذّر حفظ الفرع", "শাখা সংরক্ষণ করা যায়নি")
}

/**
 * Lists uiState.branches as cards, lets the user pick this computer's branch from a chip row, and
 * drives an add or edit dialog and a delete confirmation. The four remembered values below decide
 * which dialog is open and what status line shows. Saves and deletes run AuthManager on
 * Dispatchers.IO and then call vm.reloadBranches, so the list comes back through uiState rather
 * than being changed here.
 */
@Composable
internal fun BranchesTab(vm: PosViewModel, uiState: PosUiState, settings: PosSettings, onSettingsChange: (PosSettings) -> Unit) {
    val scope = rememberCoroutineScope()
    val lang = settings.language
    // Status beside the Add button, where the Boolean picks green (true) or red (false) and null
    // hides it; each button that opens a dialog clears it first.
    var message by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Non-null while the edit dialog is open for that branch; together with adding it decides
    // whether BranchDialog is shown.
    var editing by remember { mutableStateOf<Branch?>(null) }
    // True while the add dialog is open; editing stays null then, so the dialog starts with empty
    // fields.
    var adding by remember { mutableStateOf(false) }
    // The branch waiting for delete confirmation; null means no confirmation dialog.
    var deleting by remember { mutableStateOf<Branch?>(null) }

    SettingsHeading(tr("Branches", "الفروع", "শাখা"))
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 8.dp)) {
        Button(onClick = { adding = true; message = null }) { Text(tr("Add branch", "إضافة فرع", "শাখা যোগ করুন")) }
        Spacer(Modifier.width(12.dp))
        message?.let { (ok, msg) -> Text(msg, color = if (ok) DueGreen else BadRed) }
    }
    if (uiState.branches.isEmpty()) {
        Text(tr("No branches yet.", "لا توجد فروع بعد.", "এখনো কোনো শাখা নেই।"), modifier = Modifier.padding(8.dp))
    }
    uiState.branches.forEach { b ->
        Card(shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(b.name, fontWeight = FontWeight.Bold)
                    // Blank parts are dropped before joining, so a branch with only an email shows
                    // just that email with no stray separators.
                    Text(
                        listOf(b.location, b.email, b.phone).filter { it.isNotBlank() }.joinToString(" · "),
                        fontSize = 12.sp, color = DesignTokens.TextSecondary,
                    )
                }
                IconButton(onClick = { editing = b; message = null }) { Icon(Icons.Default.Edit, tr("Edit", "تعديل", "সম্পাদনা")) }
                IconButton(onClick = { deleting = b; message = null }) { Icon(Icons.Default.Delete, tr("Delete", "حذف", "মুছুন"), tint = BadRed) }
            }
        }
    }

    SettingsHeading(tr("This computer", "هذا الجهاز", "এই কম্পিউটার"))
    // A chip with id 0 is offered ahead of the branch ids, and its label, like theirs, comes from
    // branchDisplayName. A click both stores the id in settings through onSettingsChange and tells
    // the view model through switchBranch, so the saved choice and the live branch change
    // together.
    Row(verticalAlignment = Alignment.CenterVertically) {
        (listOf(0L) + uiState.branches.map { it.id }).forEach { id ->
            FilterChip(
                selected = settings.computerBranchId == id,
                onClick = { onSettingsChange(settings.copy(computerBranchId = id)); vm.switchBranch(id) },
                label = { Text(branchDisplayName(id, uiState.branches)) },
                modifier = Modifier.padding(end = 6.dp),
            )
        }
    }

    // When editing is set, the dialog opens in edit mode and onSave updates that branch; otherwise
    // it adds a new one.
    if (adding || editing != null) {
        BranchDialog(
            initial = editing,
            onDismiss = { adding = false; editing = null },
            onSave = { name, location, email, phone, password, pin, done ->
                val id = editing?.id
                scope.launch {
                    // The id is read when Save is clicked: null means add, and any other value
                    // updates that branch. The call runs off the main thread.
                    val result = withContext(Dispatchers.IO) {
                        if (id == null) AuthManager.addBranch(name, location, email, phone, password, pin)
                        else AuthManager.updateBranch(id, name, location, email, phone, password, pin)
                    }
                    // done runs first so the dialog clears its busy flag and shows any error. Only
                    // on OK are both dialog flags reset, which closes the dialog, and the list
                    // reloaded; a failed save leaves the dialog open with the user's input.
                    done(result)
                    if (result == BranchResult.OK) {
                        adding = false; editing = null
                        message = true to branchResultText(lang, result)
                        vm.reloadBranches()
                    }
                }
            },
        )
    }
    // deleting is cleared before the coroutine starts, so the confirmation closes at once while
    // the captured b still names the branch to delete.
    deleting?.let { b ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(tr("Delete branch?", "حذف الفرع؟", "শাখা মুছবেন?")) },
            text = { Text(b.name) },
            confirmButton = {
                Button(
                    onClick = {
                        deleting = null
                        scope.launch {
                            val ok = withContext(Dispatchers.IO) { AuthManager.deleteBranch(b.id) }
                            // Success and failure both set the status line, and the reload below
                            // runs in either case.
                            message = ok to if (ok) tr(lang, "Branch deleted", "تم حذف الفرع", "শাখা মুছে ফেলা হয়েছে")
                            else tr(lang, "Could not delete", "تعذّر الحذف", "মোছা যায়নি")
                            vm.reloadBranches()
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = BadRed),
                ) { Text(tr("Delete", "حذف", "মুছুন")) }
            },
            dismissButton = { OutlinedButton(onClick = { deleting = null }) { Text(tr("Cancel", "إلغاء", "বাতিল")) } },
        )
    }
}

/** Add or edit one branch account; on edit a blank password or PIN keeps the current one. */
@Composable
private fun BranchDialog(
    initial: Branch?,
    onDismiss: () -> Unit,
    onSave: (name: String, location: String, email: String, phone: String, password: String, pin: String, done: (BranchResult) -> Unit) -> Unit,
) {
    // Error texts here follow LocalAppLanguage rather than the settings value that BranchesTab
    // uses.
    val lang = LocalAppLanguage.current
    // remember has no key, so the fields are seeded from initial only when the dialog enters
    // composition; later changes to initial do not reach them.
    var name by remember { mutableStateOf(initial?.name.orEmpty()) }
    var location by remember { mutableStateOf(initial?.location.orEmpty()) }
    var email by remember { mutableStateOf(initial?.email.orEmpty()) }
    var phone by remember { mutableStateOf(initial?.phone.orEmpty()) }
    // Password and PIN always start blank, even on edit, so the current values are never shown.
    var password by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    // Set on Save and cleared only when done is called back, which keeps Save disabled while a
    // request is in flight.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial == null) tr("Add branch", "إضافة فرع", "শাখা যোগ করুন") else tr("Edit branch", "تعديل فرع", "শাখা সম্পাদনা")) },
        scrollable = true,
        content = {
            Column {
                SettingField(tr("Name", "الاسم", "নাম"), name) { name = it }
                SettingField(tr("Location", "الموقع", "ঠিকানা"), location) { location = it }
                SettingField(tr("Email", "البريد الإلكتروني", "ইমেইল"), email) { email = it }
                SettingField(tr("Phone", "الهاتف", "ফোন"), phone) { phone = it }
                OutlinedTextField(
                    value = password, onValueChange = { password = it }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    label = { Text(tr("Password", "كلمة المرور", "পাসওয়ার্ড")) },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                )
                // Non-digits are dropped and input is cut at four characters, so typing 12a345
                // leaves 1234; a PIN shorter than four digits can still be submitted.
                OutlinedTextField(
                    value = pin, onValueChange = { pin = it.filter { c -> c.isDigit() }.take(4) }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    label = { Text(tr("4-digit PIN", "رمز من 4 أرقام", "৪ অঙ্কের পিন")) },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                )
                error?.let { Text(it, color = BadRed) }
            }
        },
        confirmButton = {
            Button(enabled = !busy, onClick = {
                busy = true; error = null
                onSave(name, location, email, phone, password, pin) { r ->
                    busy = false
                    // Nothing is set here on OK, because BranchesTab closes the dialog and shows
                    // the saved message itself.
                    if (r != BranchResult.OK) error = branchResultText(lang, r)
                }
            }) { Text(tr("Save", "حفظ", "সংরক্ষণ")) }
        },
        dismissButton = { OutlinedButton(onClick = onDismiss) { Text(tr("Cancel", "إلغاء", "বাতিল")) } },
    )
}
