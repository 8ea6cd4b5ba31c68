/*
 * Robolectric tests load the module through ExampleHost.modules and call its functions by name
 * with boxed arguments, checking only the returned values. The verifyApk helper installs build 41
 * of this app, writes a file, registers archive info for it and calls the module. Each rejection
 * case changes one input from defaults that are otherwise accepted.
 */
package pl.telvanor.security

import android.content.pm.PackageInfo
import android.content.pm.Signature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class TelvanorSecurityModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * single() fails unless the config lists exactly one module.
     */
    private val module = ExampleHost.modules(app).single()

    private fun call(function: String, vararg args: Any) = module.call(function, args.toList())

    @Test
    fun configCreatesTheModule() = assertEquals("TelvanorSecurity", module.name)

    @Test
    fun deriveSecretGivesOneKeyPerSaltAndPassword() {
        val key = call("deriveSecret", "salt", "password")
        // A 32-byte result is the 256-bit key, Base64-encoded.
        assertEquals(32, Base64.getDecoder().decode(key as String).size)
        assertEquals(key, call("deriveSecret", "salt", "password"))
        assertNotEquals(key, call("deriveSecret", "salt2", "password"))
        assertNotEquals(key, call("deriveSecret", "salt", "password2"))
        // An empty salt must throw rather than give a key.
        assertThrows(IllegalArgumentException::class.java) { call("deriveSecret", "", "password") }
    }

    @Test
    fun verifyUpdateAcceptsOnlyTheKeysSignature() {
        val generator = KeyPairGenerator.getInstance("RSA")
        val keys = generator.generateKeyPair()
        fun sign(payload: String, by: KeyPair = keys) = java.security.Signature.getInstance("SHA256withRSA").run {
            initSign(by.private)
            update(payload.toByteArray())
            Base64.getEncoder().encodeToString(sign())
        }
        // The MIME encoder breaks the key's Base64 into 76-character lines, as PEM text carries
        // it.
        val pem = "-----BEGIN PUBLIC KEY-----\n${Base64.getMimeEncoder().encodeToString(keys.public.encoded)}\n-----END PUBLIC KEY-----\n"
        // The non-ASCII text checks that signer and verifier turn the payload into the same UTF-8
        // bytes.
        val payload = "wersja 42 – źródło"
        val long = "x".repeat(20_001)
        assertEquals(true, call("verifyUpdate", payload, sign(payload), pem))
        assertEquals(false, call("verifyUpdate", "$payload!", sign(payload), pem))
        assertEquals(false, call("verifyUpdate", payload, sign(payload, generator.generateKeyPair()), pem))
        // Even a correctly signed payload of 20,001 characters must give false.
        assertEquals(false, call("verifyUpdate", long, sign(long), pem))
        // A corrupted key must give false, not an exception.
        assertEquals(false, call("verifyUpdate", payload, sign(payload), pem.replace("A", "#")))
    }

    @Test
    fun canInstallApkFollowsThePackageManager() {
        // Robolectric denies install requests until the shadow allows them.
        assertEquals(false, call("canInstallApk"))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, call("canInstallApk"))
    }

    /**
     * Signers are hex strings, which Signature(String) parses into bytes.
     */
    private fun info(packageName: String = app.packageName, versionCode: Int = 42, vararg signers: String = arrayOf("0a", "0b")) =
        PackageInfo().also {
            it.packageName = packageName
            it.versionCode = versionCode
            it.signatures = signers.map(::Signature).toTypedArray()
        }

    private fun verifyApk(
        archive: PackageInfo = info(),
        content: ByteArray = byteArrayOf(1),
        dir: File = app.cacheDir,
        sha256: String = MessageDigest.getInstance("SHA-256").digest(content).joinToString("") { "%02x".format(it) },
        expectedVersionCode: Int = 42,
    ): Any? {
        // The installed build carries the same signers in reverse order, so the default case shows
        // that signer order is ignored.
        shadowOf(app.packageManager).installPackage(info(versionCode = 41, signers = arrayOf("0b", "0a")))
        // mkdirs creates directories such as cache2 before the file is written.
        val file = File(dir.apply { mkdirs() }, "update.apk").apply { writeBytes(content) }
        shadowOf(app.packageManager).setPackageArchiveInfo(file.canonicalPath, archive)
        return call("verifyApk", file.toURI().toString(), sha256, expectedVersionCode)
    }

    @Test
    fun verifyApkAcceptsANewerBuildOfThisApp() = assertEquals(true, verifyApk())

    @Test
    fun verifyApkRejectsAnotherFileOrBuild() {
        // A file outside the app's cache dir is rejected.
        assertEquals(false, verifyApk(dir = File(app.cacheDir.parentFile, "cache2")))
        assertEquals(false, verifyApk(content = byteArrayOf()))
        // A well-formed hash that differs from the file's digest gives false.
        assertEquals(false, verifyApk(sha256 = "0".repeat(64)))
        assertEquals(false, verifyApk(sha256 = "4BF5122F344554C53BDE2EBB8CD2B7E3D1600AD631C385A5D7CCE23C7785459A"))
        assertEquals(false, verifyApk(expectedVersionCode = 43))
        // An archive whose version equals the installed 41 is not accepted as newer.
        assertEquals(false, verifyApk(info(versionCode = 41)))
        assertEquals(false, verifyApk(info(packageName = "pl.telvanor.other")))
        assertEquals(false, verifyApk(info(signers = arrayOf("0a", "0c"))))
        // An archive with no signers is rejected.
        assertEquals(false, verifyApk(info(signers = arrayOf())))
    }
}
