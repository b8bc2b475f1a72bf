package uk.draranex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun SignInScreen(vm: YlViewModel) {
    // Server and email are read from the store once. remember keeps later edits across
    // recompositions, and later store changes are not picked up here.
    var server by remember { mutableStateOf(vm.store.serverUrl) }
    var email by remember { mutableStateOf(vm.store.email) }
    // The password always starts empty rather than being read from the store.
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    val uriHandler = LocalUriHandler.current
    Page("DraraNex") {
        Text("Sign in with your DraraNex account. Your app code is on your account page on the website.")
        OutlinedTextField(server, { server = it }, label = { Text("Server URL") },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
        OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        OutlinedTextField(password, { password = it }, label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        // Input is uppercased on every keystroke, so the field and the value passed to signIn are
        // always uppercase.
        OutlinedTextField(code, { code = it.uppercase() }, label = { Text("App code") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        ErrorText(vm)
        // Enabled only when not busy, the email contains '@', the password is non-empty and the
        // code has at least 8 characters. Being disabled while busy blocks a second sign-in before
        // the first finishes.
        Button(onClick = { vm.signIn(server, email, password, code) },
            enabled = !vm.busy && email.contains('@') && password.isNotEmpty() && code.length >= 8,
            modifier = Modifier.fillMaxWidth()) {
            if (vm.busy) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.padding(end = 8.dp))
            Text("Sign in")
        }
        // Opening the link fails when no app can handle it; that is ignored.
        TextButton(onClick = { runCatching { uriHandler.openUri(server.trimEnd('/') + "/account/signup") } }) {
            Text("No account yet? Create one")
        }
    }
}
