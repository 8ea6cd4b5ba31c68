/*
 * Example host, the Expo runtime's part: creates the modules that expo-module.config.json lists and
 * calls them, a line of -Dcalls each. -Dinstalled, -Ddownloads and -DinstallAllowed set the device.
 */
package pl.telvanor.security

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.jar.JarFile

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val packageManager = shadowOf(app.packageManager)
        // The installed package's info comes from a real APK, so its signers match those of the
        // APK's v1 signature.
        System.getProperty("installed")?.let { packageManager.installPackage(apkInfo(app, it)) }
        System.getProperty("downloads")?.let { dir ->
            File(dir).listFiles()!!.forEach {
                // Each download is copied into the cache dir, replacing any file of the same name,
                // and only copies ending in .apk get archive info, registered under the copy's
                // canonical path.
                val copy = it.copyTo(File(app.cacheDir, it.name), overwrite = true)
                if (copy.name.endsWith(".apk")) packageManager.setPackageArchiveInfo(copy.canonicalPath, apkInfo(app, copy.path))
            }
        }
        // Install requests are allowed only when the property is exactly "true"; an unset property
        // denies them.
        packageManager.setCanRequestPackageInstalls(System.getProperty("installAllowed") == "true")
        val modules = modules(app)
        // Each non-blank line is a function name, a space and a JSON array of arguments, with
        // $CACHE swapped for the cache dir path, e.g. deriveSecret ["salt","pw"].
        File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }.forEach { line ->
            val json = JSONArray(line.substringAfter(' ').replace("\$CACHE", app.cacheDir.path))
            modules.forEach { module ->
                val result = try {
                    // Any exception, such as an unknown function name, becomes a "rejected:"
                    // result, so every module still gets every line.
                    module.call(line.substringBefore(' '), List(json.length()) { json.get(it) })
                } catch (e: Exception) {
                    "rejected: $e"
                }
                println("${module.name}.$line -> $result")
            }
        }
    }

    companion object {
        /**
         * Each class named under android.modules needs a no-argument constructor and must be a
         * Module; appContext is set before definition() so the module's functions can reach the
         * context.
         */
        fun modules(context: Context) = JSONObject(File("expo-module.config.json").readText())
            .getJSONObject("android").getJSONArray("modules").let { names ->
                List(names.length()) {
                    val module = Class.forName(names.getString(it)).getDeclaredConstructor().newInstance() as Module
                    module.appContext = AppContext(context)
                    module.definition()
                }
            }

        // Robolectric reads no signers, so they come from the APK's v1 (JAR) signature.
        private fun apkInfo(context: Context, path: String): PackageInfo {
            // A file the package manager cannot parse fails here with IllegalArgumentException.
            val info = requireNotNull(context.packageManager.getPackageArchiveInfo(path, 0)) { "cannot parse $path" }
            JarFile(path).use { jar ->
                val entry = jar.getJarEntry("AndroidManifest.xml")
                // A JarEntry reports code signers only after its stream has been read to the end,
                // so the bytes are read and dropped.
                jar.getInputStream(entry).use { it.readBytes() }
                // An unsigned entry leaves signatures null; each signer contributes only the first
                // certificate of its chain.
                info.signatures = entry.codeSigners?.map { Signature(it.signerCertPath.certificates[0].encoded) }?.toTypedArray()
            }
            return info
        }
    }
}
