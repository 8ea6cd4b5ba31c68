/*
 * Exposes update-related checks to JavaScript through an Expo module: an RSA signature check over
 * an update payload, a query of whether the app may install packages, and a check of a downloaded
 * APK. Both verify functions turn any exception into false, so callers always get a boolean.
 * verifyApk hashes the file before reading its package info and comparing it with the running app.
 */
package pl.telvanor.security

import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.net.URI
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

class TelvanorSecurityModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("TelvanorSecurity")

        AsyncFunction("deriveSecret") { salt: String, password: String ->
            SecretDerivation.derive(salt, password)
        }

        AsyncFunction("verifyUpdate") { payload: String, signatureBase64: String, publicKeyPem: String ->
            try {
                // Oversized inputs fail this require, throw, and end in the catch as false.
                require(payload.length <= 20_000 && signatureBase64.length <= 2048)

                // Removes the PEM header, footer and all whitespace, leaving only the Base64 body
                // to decode as an X.509 key spec.
                val publicKeyBytes = Base64.decode(
                    publicKeyPem
                        .replace("-----BEGIN PUBLIC KEY-----", "")
                        .replace("-----END PUBLIC KEY-----", "")
                        .replace("\\s".toRegex(), ""),
                    Base64.DEFAULT,
                )
                val publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    X509EncodedKeySpec(publicKeyBytes),
                )

                Signature.getInstance("SHA256withRSA").run {
                    initVerify(publicKey)
                    // The payload is verified as UTF-8 bytes, so the signature must cover that
                    // exact encoding.
                    update(payload.toByteArray(Charsets.UTF_8))
                    verify(Base64.decode(signatureBase64, Base64.DEFAULT))
                }
            } catch (ignored: Exception) {
                false
            }
        }

        Function("canInstallApk") { ->
            val context = requireNotNull(appContext.reactContext)
            // Below Android O this returns true without asking the package manager.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                context.packageManager.canRequestPackageInstalls()
        }

        AsyncFunction("verifyApk") { path: String, expectedSha256: String, expectedVersionCode: Int ->
            try {
                val context = requireNotNull(appContext.reactContext)
                // Canonicalising resolves ".." and symlinks before the prefix check; the trailing
                // separator stops a sibling such as "cache2" from matching.
                val input = File(URI(path)).canonicalFile
                val canonicalPath = input.path
                val length = input.length()
                // Only non-empty files up to 300 MiB inside the app cache directory are accepted
                require(
                    canonicalPath.startsWith(context.cacheDir.canonicalPath + File.separator) &&
                        length in 1..(300L * 1024L * 1024L) &&
                        expectedSha256.matches(Regex("[a-f0-9]{64}")),
                )

                val digest = MessageDigest.getInstance("SHA-256")
                input.inputStream().use { stream ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        // read may return 0 before the end of the stream, so only a negative value
                        // ends the loop.
                        if (read > 0) digest.update(buffer, 0, read)
                    }
                }
                // Each byte becomes two lowercase hex digits, e.g. -1 gives "ff" and 10 gives
                // "0a", matching the required form of expectedSha256.
                val actualSha256 = digest.digest().joinToString("") {
                    (it.toInt() and 0xff).toString(16).padStart(2, '0')
                }
                require(actualSha256 == expectedSha256)

                val packageInfo = requireNotNull(
                    context.packageManager.getPackageArchiveInfo(
                        input.path,
                        PackageManager.GET_SIGNATURES,
                    ),
                )
                val currentInfo = context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES,
                )
                // With expected 42, an installed 41 passes, but an installed 42 fails.
                val versionMatches = packageInfo.versionCode == expectedVersionCode &&
                    packageInfo.versionCode > currentInfo.versionCode
                // Sorting makes signer order irrelevant, and an archive with no signatures fails.
                val signatureMatches = packageInfo.signatures?.isNotEmpty() == true &&
                    packageInfo.signatures!!.map { it.toCharsString() }.sorted() ==
                        currentInfo.signatures!!.map { it.toCharsString() }.sorted()

                packageInfo.packageName == context.packageName &&
                    versionMatches &&
                    signatureMatches
            } catch (ignored: Exception) {
                false
            }
        }
    }
}
