/*
 * Keeps one shop's login secrets, company profile, staff, staff pay entries, branches and device
 * flags in a single properties file under the user's home directory. Secrets are stored only as
 * salted PBKDF2 strings, or as older plain SHA-256 hex, and are checked through matches, which
 * caches successful checks for the life of the process. Every public reader calls loadProps for a
 * fresh copy of the whole file, and every writer edits that copy and hands it back to storeProps,
 * which replaces the file through a temp file and a rename. Staff and branches live under numbered
 * keys such as staff_<i>_name and branch_<i>_name, where the slot number is also their id and a
 * count key marks the highest slot ever used. A login tries the admin first, then staff, then
 * branches, and the first match wins.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.Branch
import com.velrovel.souqpulse.domain.model.StaffUser
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Properties

/**
 * Handles local storage for individual POS profile company onboarding.
 */
object AuthManager {
    
    /**
     * The first use creates the .souqpulse directory in the user's home directory. The properties
     * file itself is only created by the first storeProps call, so until then hasProfile reports
     * false.
     */
    private val authFile: File by lazy {
        val homeDir = File(System.getProperty("user.home"), ".souqpulse")
        if (!homeDir.exists()) homeDir.mkdirs()
        File(homeDir, "auth.properties")
    }
    
    // PBKDF2 cost for password-length secrets (admin and branch passwords).
    private const val PBKDF2_ITERATIONS = 120_000

    // PBKDF2 cost for 4-digit PINs (staff, admin and branch PINs). Every
    // stored hash carries its own iteration count ("$N$"), so hashes made
    // with another count keep verifying.
    private const val PIN_ITERATIONS = 10_000

    /**
     * One SecureRandom instance supplies both the per-hash salts and the per-process cache key.
     */
    private val random = SecureRandom()

    // Per-process HMAC key backing [checkedOk]. Regenerated on every
    // launch.
    private val cacheKey = ByteArray(32).also { random.nextBytes(it) }

    // Stored hash → HMAC tag of an input that already verified against it
    // in this process. An exact repeat check with the same input skips
    // PBKDF2.
    private val checkedOk = java.util.concurrent.ConcurrentHashMap<String, String>()

    /**
     * Builds a stored secret hash:
     * "pbkdf2$<iterations>$<saltHex>$<hashHex>", PBKDF2-HMAC-SHA256 with a
     * random 16-byte salt per value.
     */
    private fun hash(input: String, iterations: Int = PBKDF2_ITERATIONS): String {
        // A fresh 16-byte salt on every call means that hashing the same PIN twice gives two
        // different strings. Stored hashes can therefore only be compared through matches, never
        // by string equality.
        val salt = ByteArray(16).also { random.nextBytes(it) }
        // A 16-byte salt gives 32 hex characters and the 256-bit key gives 64. For example,
        // "pbkdf2$10000$<32 hex>$<64 hex>" splits on '$' into exactly the 4 parts that slowMatches
        // and applyRemoteLogin require.
        return "pbkdf2\$${iterations}\$${toHex(salt)}\$${toHex(pbkdf2(input, salt, iterations))}"
    }

    // 4-digit secrets get the cheaper PIN cost; everything password-length
    // keeps the full cost.
    private fun hashPin(pin: String): String = hash(pin, PIN_ITERATIONS)

    // True when a stored PIN hash should be re-derived on a good login:
    // a legacy plain-SHA-256 hash, or a pbkdf2 hash with a higher
    // iteration count than [PIN_ITERATIONS].
    private fun pinNeedsRehash(stored: String): Boolean =
        isLegacy(stored) || (stored.startsWith("pbkdf2$") &&
            (stored.split('$').getOrNull(1)?.toIntOrNull() ?: 0) > PIN_ITERATIONS)

    // Exactly 4 digits — the shape of a PIN. [matchesPassword] never lets
    // this shape match a pbkdf2 hash; [matchesPin] lets nothing else.
    private fun isPinShaped(s: String) = s.length == 4 && s.all { it.isDigit() }

    /** Keyed fingerprint of an input — the HMAC-safe way to cache a verdict
     *  without ever storing a secret-equivalent (see [checkedOk]). */
    private fun tag(input: String): String {
        // A new Mac is created on every call, so threads that read checkedOk concurrently never
        // share Mac state. The key is the random cacheKey, so tags are meaningless outside this
        // process.
        val mac = javax.crypto.Mac.getInstance("HmacSHA256")
        mac.init(javax.crypto.spec.SecretKeySpec(cacheKey, "HmacSHA256"))
        // Kotlin's toByteArray() encodes as UTF-8, so the same text always gives the same tag
        // within one run.
        return toHex(mac.doFinal(input.toByteArray()))
    }

    private fun pbkdf2(input: String, salt: ByteArray, iterations: Int): ByteArray {
        // A key length of 256 bits yields a 32-byte result. The iteration count comes from the
        // caller when hashing, or from the stored string's second field when verifying.
        val spec = javax.crypto.spec.PBEKeySpec(input.toCharArray(),salt, iterations, 256)
        return javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(spec).encoded
    }

    // Pre-upgrade hash (plain unsalted SHA-256). Kept so credentials stored
    // before the pbkdf2 format keep verifying.
    private fun legacySha256(input: String): String =
        toHex(MessageDigest.getInstance("SHA-256").digest(input.toByteArray()))

    /**
     * When %02x is given a Byte, a negative value is formatted as unsigned, so -1 becomes "ff" and
     * 10 becomes "0a". Every byte always gives exactly two lowercase digits.
     */
    private fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
    /**
     * Each two-character chunk is parsed as base 16 and then narrowed, so "ff" becomes 255 and
     * then -1 again. Non-hex text throws NumberFormatException, which slowMatches catches and
     * turns into a failed match.
     */
    private fun hexToBytes(hex: String): ByteArray =
        hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /**
     * Verifies [input] against [stored], accepting both formats —
     * "pbkdf2\$<iterations>\$<saltHex>\$<hashHex>" and unsalted plain SHA-256
     * legacy hashes. A malformed shape returns false rather than crashing the
     * login flow. A verified pair is remembered in [checkedOk].
     */
    private fun matches(input: String, stored: String): Boolean {
        // An empty input or a blank stored hash never verifies.
        if (input.isEmpty() || stored.isBlank()) return false
        // The HMAC tag costs a single hash, far less than thousands of PBKDF2 rounds, so it is
        // computed before the cache lookup.
        val t = tag(input)
        // A hit needs this exact stored string to have verified earlier with an input that has the
        // same tag. A different input, or a stored hash that has since been replaced, misses the
        // cache and goes to the full check.
        if (checkedOk[stored] == t) return true
        // Only successes are cached, so every wrong guess always pays the full PBKDF2 cost.
        return slowMatches(input, stored).also { if (it) checkedOk[stored] = t }
    }

    /** Password check: a PIN-shaped input never matches a pbkdf2 hash. */
    private fun matchesPassword(input: String, stored: String): Boolean {
        // For example, the input "1234" checked against a pbkdf2 password hash returns false
        // without hashing. Against a legacy SHA-256 password hash it still goes on to matches.
        if (isPinShaped(input) && stored.startsWith("pbkdf2$")) return false
        return matches(input, stored)
    }

    /** PIN check: only a PIN-shaped input may match a pbkdf2 hash. */
    private fun matchesPin(input: String, stored: String): Boolean {
        // For example, "12345" or "abcd" checked against a pbkdf2 PIN hash returns false at once.
        // A legacy PIN hash is still compared for any input.
        if (!isPinShaped(input) && stored.startsWith("pbkdf2$")) return false
        return matches(input, stored)
    }

    /**
     * Any exception, from bad hex, a non-numeric iteration count or a JCA failure, ends in false
     * rather than failing the login.
     */
    private fun slowMatches(input: String, stored: String): Boolean = try {
        if (stored.startsWith("pbkdf2$")) {
            // "pbkdf2$10000$<salt>$<hash>" splits into ["pbkdf2", "10000", "<salt>", "<hash>"]. A
            // salt or hash field containing '$' would change the count and is rejected.
            val p = stored.split('$')
            if (p.size == 4) {
                val expected = hexToBytes(p[3])
                // The iteration count is read from the stored string, so hashes made at 120000 and
                // at 10000 rounds both verify with the same code.
                val derived = pbkdf2(input, hexToBytes(p[2]), p[1].toInt())
                // Byte arrays of different lengths compare as false, so a truncated stored hash
                // never verifies.
                MessageDigest.isEqual(expected, derived)
            } else {
                // A malformed pbkdf2 hash never verifies
                false
            }
        } else {
            // Legacy hashes are compared as text: the input's SHA-256 in lowercase hex against the
            // stored characters. A stored value in uppercase hex would therefore never match.
            MessageDigest.isEqual(
                legacySha256(input).toByteArray(),
                stored.toByteArray()
            )
        }
    } catch (e: Exception) {
        false
    }

    /** True when a stored hash is still the old unsalted plain SHA-256 shape. */
    private fun isLegacy(stored: String) = stored.isNotBlank() && !stored.startsWith("pbkdf2$")

    /**
     * If the file is missing, the stream throws. Callers guard with hasProfile, a try block, or
     * both.
     */
    private fun loadProps(): Properties {
        val props = Properties()
        authFile.inputStream().use { props.load(it) }
        return props
    }

    /**
     * Crash-safe `store()`: writes the whole file to a sibling temp file, then renames
     * it over `auth.properties`, so an interrupted write can't leave
     * `auth.properties` truncated.
     */
    private fun storeProps(props: Properties) {
        // The temp file sits in the same directory as the target, so the rename stays on one
        // filesystem. Its fixed name means each write overwrites the previous temp file.
        val tmp = File(authFile.parentFile, authFile.name + ".tmp")
        tmp.outputStream().use {
            // Properties.store writes the given header plus a timestamp comment line above the
            // key=value lines, escaping characters as the properties format requires.
            props.store(it, "SouqPulse POS Authentication Data")
        }
        try {
            // REPLACE_EXISTING is needed because auth.properties normally already exists when this
            // runs.
            Files.move(
                tmp.toPath(),
                authFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        } catch (e: AtomicMoveNotSupportedException) {
            // Filesystem can't do an atomic rename (e.g. a network mount) —
            // still better than a direct in-place write that can leave the
            // file half-written.
            Files.move(
                tmp.toPath(),
                authFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
        }
    }

    /**
     * Checks if the registered onboarded company file exists locally.
     */
    fun hasProfile(): Boolean {
        // An empty file counts the same as no file, so a zero-length file left behind on disk
        // still reads as "not registered".
        return authFile.exists() && authFile.length() > 0
    }

    /**
     * Stores the provided details to disk. An existing profile is only replaced when
     * [overwriteExisting] is set; the old file is backed up first.
     */
    fun registerProfile(
        companyName: String,
        phoneNumber: String,
        email: String,
        address: String,
        crNumber: String,
        passwordRaw: String,
        pinRaw: String,
        overwriteExisting: Boolean = false,
        adminUsername: String = "admin"
    ): Boolean {
        // An existing profile without overwriteExisting returns false before anything on disk is
        // touched.
        if (hasProfile() && !overwriteExisting) return false
        return try {
            // Back up the current credentials before replacing them.
            // Best-effort: backup failure must never block the registration.
            if (hasProfile()) runCatching {
                // The stamp uses a year-month-day-hour-minute-second pattern. Two backups made in
                // the same second share a name, and overwrite = true lets the later copy replace
                // the earlier one.
                val stamp = java.time.LocalDateTime.now()
                    .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
                val dir = File(authFile.parentFile, "backup").also { it.mkdirs() }
                authFile.copyTo(File(dir, "auth-before-$stamp.properties"), overwrite = true)
            }
            // The new Properties starts empty rather than loaded, so registering again drops every
            // staff, branch, entry, device token and remembered-login key from the previous file
            // (apart from the backup copy).
            val props = Properties().apply {
                // A blank or whitespace-only username is stored as "admin".
                setProperty("adminUsername", adminUsername.trim().ifBlank { "admin" })
                setProperty("companyName", companyName)
                setProperty("phoneNumber", phoneNumber)
                setProperty("email", email)
                setProperty("address", address)
                setProperty("crNumber", crNumber)
                // The password gets the full 120000-round hash, while the PIN below gets the
                // cheaper PIN cost.
                setProperty("passwordHash", hash(passwordRaw))
                // The admin PIN is a 4-digit login credential → PIN-cost hash.
                setProperty("pinHash", hashPin(pinRaw))
            }
            // The directory is created again in case it was removed after authFile was first
            // resolved.
            authFile.parentFile?.mkdirs()
            storeProps(props)
            // Success is re-read from disk: the call returns true only if a non-empty file now
            // exists.
            hasProfile()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Authenticates a login using a password or 4-digit PIN.
     */
    fun verifyLogin(input: String): Boolean = verifyLoginUser(input).first

    /** The admin password or PIN alone — no staff or branch fallback. */
    fun verifyAdminPin(input: String): Boolean {
        if (!hasProfile()) return false
        // checkAdminSecret can rewrite the file when a hash needs upgrading, so a verify call may
        // also write to disk.
        return try { checkAdminSecret(loadProps(), input) } catch (e: Exception) { false }
    }

    /** The admin PASSWORD alone (the local `passwordHash`). */
    fun verifyAdminPassword(input: String): Boolean {
        if (!hasProfile()) return false
        return try {
            // A missing passwordHash becomes "", which matches rejects as a blank stored hash.
            matchesPassword(input, loadProps().getProperty("passwordHash") ?: "")
        } catch (e: Exception) { false }
    }

    /** A branch login runs as a MANAGER pinned to that branch; an outdated
     *  PIN hash is re-derived on the way. */
    private fun branchLogin(props: Properties, b: Branch, input: String): StaffUser {
        // The PIN is checked again here because the caller may have matched the branch by
        // password. In that case this test is false and nothing is rewritten. When the PIN did
        // match, the repeat check is a cache hit in checkedOk.
        if (matchesPin(input, b.pinHash) && pinNeedsRehash(b.pinHash)) {
            // The slot key uses the branch id, which is the same number getBranches used to build
            // b.
            props.setProperty("branch_${b.id}_pinHash", hashPin(input))
            // A failed write is ignored: the login still succeeds and the old hash is simply kept.
            try { storeProps(props) } catch (e: Exception) {}
        }
        return branchManagerUser(b)
    }

    /**
     * Finds the admin, staff member or branch manager who authenticated with [input].
     */
    fun verifyLoginUser(input: String): Pair<Boolean, StaffUser?> {
        // An empty input is rejected here, before any file read or hashing.
        if (!hasProfile() || input.isEmpty()) return Pair(false, null)
        return try {
            val props = loadProps()
            // The admin check runs first, so an input that is both the admin secret and another
            // user's secret always logs in as admin.
            if (checkAdminSecret(props, input)) {
                return Pair(true, adminUser())
            }
            // Staff are matched by PIN alone, with no name, in slot order, and the first staff
            // member whose PIN verifies wins.
            getStaffList().firstOrNull { matchesPin(input, it.pinHash) }?.let { return Pair(true, loginStaff(props, it, input)) }
            // Branch login: a branch password or PIN logs in as that
            // branch's manager, pinned to the branch.
            val b = getBranches().firstOrNull { matchesPin(input, it.pinHash) || matchesPassword(input, it.passwordHash) }
            if (b != null) return Pair(true, branchLogin(props, b, input))
            Pair(false, null)
        } catch (e: Exception) {
            Pair(false, null)
        }
    }

    /**
     * Verifies a credential against a SPECIFIC typed username: admin
     * username or owner email + password/PIN, a remembered server staff
     * email + password, a staff member's NAME + PIN, or a branch NAME/email +
     * password or PIN (→ that branch's manager).
     */
    fun verifyUserCredentials(username: String, secret: String): Pair<Boolean, StaffUser?> {
        val user = username.trim()
        // The username is trimmed before the blank check, so "  " counts as empty. The secret is
        // not trimmed.
        if (!hasProfile() || user.isEmpty() || secret.isEmpty()) return Pair(false, null)
        return try {
            val props = loadProps()
            // Admin: the admin username or the owner's email, with the
            // admin password or PIN.
            val ownerEmail = props.getProperty("email")?.trim().orEmpty()
            // Both comparisons ignore case. Once the name identifies the admin, a wrong secret
            // returns false at once rather than falling through to a staff member or branch with
            // the same name.
            if (user.equals(adminUsername(props), true) ||
                (ownerEmail.isNotEmpty() && user.equals(ownerEmail, true))
            ) {
                return if (checkAdminSecret(props, secret)) Pair(true, adminUser())
                else Pair(false, null)
            }
            // Server staff remembered by [rememberServerStaff]: a
            // netstaff_<email> entry ("hash|id|role|name") lets that email +
            // password in.
            val remembered = props.getProperty("netstaff_${user.lowercase()}")
            if (remembered != null) {
                // With limit = 4, any '|' after the third one stays inside the name field. Fields
                // are hash, id, role and name, in that order.
                val p = remembered.split('|', limit = 4)
                if (p.size == 4 && matchesPassword(secret, p[0])) {
                    // An id that cannot be parsed becomes 0. The role and name come straight from
                    // the stored entry.
                    return Pair(true, StaffUser(p[1].toLongOrNull() ?: 0L, p[3], p[2]))
                }
            }
            // Staff by name + PIN.
            getStaffList().firstOrNull { it.name.trim().equals(user, true) }
                ?.let { s -> if (matchesPin(secret, s.pinHash)) return Pair(true, loginStaff(props, s, secret)) }
            // Branch by name OR email + password → that branch's manager.
            // A branch can also use its PIN for manager access.
            val b = getBranches().firstOrNull { it.email.equals(user, true) || it.name.trim().equals(user, true) }
            if (b != null && (matchesPassword(secret, b.passwordHash) || matchesPin(secret, b.pinHash))) {
                return Pair(true, branchLogin(props, b, secret))
            }
            Pair(false, null)
        } catch (e: Exception) {
            Pair(false, null)
        }
    }

    /** The active admin username. */
    fun getAdminUsername(): String = if (!hasProfile()) "admin" else try { adminUsername(loadProps()) } catch (e: Exception) { "admin" }

    /**
     * True if [name] is ALREADY used by anyone who can log in — the admin
     * username, a staff member, or a branch (name or email).
     * Case-insensitive; blank names are reported free.
     */
    fun isUsernameInUse(name: String): Boolean {
        // The name is trimmed and compared case-insensitively against all three login namespaces.
        // Each check reloads the file.
        val n = name.trim()
        if (n.isEmpty()) return false
        if (n.equals(getAdminUsername(), true)) return true
        if (getStaffList().any { it.name.trim().equals(n, true) }) return true
        if (getBranches().any { it.name.trim().equals(n, true) || it.email.equals(n, true) }) return true
        return false
    }

    /**
     * A missing or blank adminUsername property falls back to "admin", as registerProfile also
     * does.
     */
    private fun adminUsername(props: Properties): String = props.getProperty("adminUsername")?.takeIf { it.isNotBlank() } ?: "admin"
    /** The admin login user (id 0). */
    private fun adminUser() = StaffUser(0, "Admin", "Admin")

    /**
     * Checks [input] as the admin PIN, then as the admin password. A legacy
     * password hash or an outdated PIN hash is re-derived on success.
     */
    private fun checkAdminSecret(props: Properties, input: String): Boolean {
        // Missing hashes become "", and matches rejects those outright.
        val ph = props.getProperty("passwordHash") ?: ""
        val pp = props.getProperty("pinHash") ?: ""
        // The PIN is tried first. Because the password check only runs when the PIN did not match,
        // a correct PIN costs only PIN-cost hashing.
        val adminPin = matchesPin(input, pp)
        val adminPw = !adminPin && matchesPassword(input, ph)
        // A correct password stored as legacy SHA-256 is replaced with a full-cost PBKDF2 hash of
        // the same input.
        if (adminPw && isLegacy(ph)) { props.setProperty("passwordHash", hash(input)); storeProps(props) }
        // A matching PIN in legacy form, or with more rounds than PIN_ITERATIONS, is re-derived at
        // the PIN cost. A failed write is ignored.
        if (adminPin && pinNeedsRehash(pp)) { props.setProperty("pinHash", hashPin(input)); try { storeProps(props) } catch (e: Exception) {} }
        return adminPw || adminPin
    }

    /** Shared staff sign-in tail: PIN re-hash + login user with the secret stripped. */
    private fun loginStaff(props: Properties, staff: StaffUser, input: String): StaffUser {
        // staff.id is the slot number from getStaffList, so this key overwrites that member's own
        // pinHash.
        if (pinNeedsRehash(staff.pinHash)) { props.setProperty("staff_${staff.id}_pinHash", hashPin(input)); try { storeProps(props) } catch (e: Exception) {} }
        // The returned copy carries an empty pinHash, so the logged-in user object never holds the
        // hash.
        return staff.copy(pinHash = "")
    }

    /**
     * Retrieves registered profile details.
     */
    fun getProfile(): CompanyProfile? {
        // Missing keys read as "", so a partially written profile still loads. Only a read failure
        // gives null.
        if (!hasProfile()) return null
        return try {
            val props = loadProps()
            CompanyProfile(
                companyName = props.getProperty("companyName", ""),
                phoneNumber = props.getProperty("phoneNumber", ""),
                email = props.getProperty("email", ""),
                address = props.getProperty("address", ""),
                crNumber = props.getProperty("crNumber", ""),
                passwordHash = props.getProperty("passwordHash", ""),
                pinHash = props.getProperty("pinHash", "")
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Managing Staff/Cashier Users and their credentials offline.
     */
    fun getStaffList(): List<StaffUser> {
        if (!hasProfile()) return emptyList()
        val list = mutableListOf<StaffUser>()
        try {
            val props = loadProps()
            // staff_count is the highest slot ever assigned, not the number of live staff. An
            // unreadable count gives 0 and an empty list.
            val count = props.getProperty("staff_count", "0").toIntOrNull() ?: 0
            for (i in 1..count) {
                val name = props.getProperty("staff_${i}_name", "")
                val role = props.getProperty("staff_${i}_role", "Cashier")
                val pinHash = props.getProperty("staff_${i}_pinHash", "")
                val phone = props.getProperty("staff_${i}_phone", "")
                val branchId = props.getProperty("staff_${i}_branch", "0").toLongOrNull() ?: 0L
                // Slots with a blank name, such as those cleared by deleteStaffUser, are skipped,
                // so ids can have gaps, for example 1, 3 and 4.
                if (name.isNotBlank()) {
                    // The id is the slot number, which every staff_<id>_* key written elsewhere
                    // relies on.
                    list.add(StaffUser(i.toLong(), name, role, pinHash, phone, branchId))
                }
            }
        } catch (e: Exception) {}
        // The list is built fresh from disk on every call.
        return list
    }

    /**
     * Is this PIN already taken by the admin PIN or password, any staff
     * member, or any branch PIN?
     */
    fun isPinInUse(pinRaw: String): Boolean {
        // No profile means nothing can collide, so any PIN is reported free.
        if (!hasProfile()) return false
        return try {
            val props = loadProps()
            // A 4-digit input can only collide with the admin password when that password is a
            // legacy hash, because matchesPassword rejects PIN-shaped input against pbkdf2. Each
            // comparison is a separate PBKDF2 run unless it is cached.
            matchesPin(pinRaw, props.getProperty("pinHash") ?: "") ||
                matchesPassword(pinRaw, props.getProperty("passwordHash") ?: "") ||
                getStaffList().any { matchesPin(pinRaw, it.pinHash) } ||
                getBranches().any { matchesPin(pinRaw, it.pinHash) }
        } catch (e: Exception) { false }
    }

    /** Adds a staff/cashier user locally. Rejects a malformed PIN, a PIN
     *  that is already in use, and a name that is already in use. */
    fun addStaffUser(name: String, role: String, pinRaw: String, phone: String = "", branchId: Long = 0L): Boolean {
        // The checks run from cheapest to most expensive: shape, then digits, then PIN collisions
        // (which hash), then name collisions.
        if (!hasProfile() || name.isBlank() || pinRaw.length != 4) return false
        if (!pinRaw.all { it.isDigit() }) return false
        if (isPinInUse(pinRaw)) return false
        if (isUsernameInUse(name)) return false
        return try {
            val props = loadProps()
            // The new slot is always count + 1, so a slot freed by deleteStaffUser is never reused
            // and ids only grow.
            val currentCount = props.getProperty("staff_count", "0").toIntOrNull() ?: 0
            val newCount = currentCount + 1
            props.setProperty("staff_count", newCount.toString())
            props.setProperty("staff_${newCount}_name", name.trim())
            props.setProperty("staff_${newCount}_role", role.trim())
            // Staff PINs are the 4-digit login credential → PIN-cost hash.
            props.setProperty("staff_${newCount}_pinHash", hashPin(pinRaw))
            props.setProperty("staff_${newCount}_phone", phone.trim())
            props.setProperty("staff_${newCount}_branch", branchId.toString())
            storeProps(props)
            true
        } catch (e: Exception) { false }
    }

    /** Deletes a staff/cashier user locally. */
    fun deleteStaffUser(id: Long): Boolean {
        if (!hasProfile()) return false
        return try {
            val props = loadProps()
            // Only the five profile keys are removed, and staff_count is left unchanged, so the
            // slot stays empty. Salary and entry keys for this id stay in the file.
            props.remove("staff_${id}_name")
            props.remove("staff_${id}_role")
            props.remove("staff_${id}_pinHash")
            props.remove("staff_${id}_phone")
            props.remove("staff_${id}_branch")
            storeProps(props)
            true
        } catch (e: Exception) { false }
    }

    /** Updates a staff member's name / role / phone / branch and, if
     *  [newPinRaw] is non-empty, their PIN.
     *  Returns null on success,
     *  "name" if the NEW name is already in use (case-insensitive),
     *  "pin" if the new PIN is already in use, else "bad". */
    fun updateStaffUser(id: Long, name: String, role: String, phone: String, branchId: Long, newPinRaw: String = ""): String? {
        // The result codes are null, "name", "pin" and "bad". An empty newPinRaw means the current
        // PIN is kept.
        if (!hasProfile() || name.isBlank()) return "bad"
        if (newPinRaw.isNotEmpty()) {
            if (newPinRaw.length != 4 || !newPinRaw.all { it.isDigit() }) return "bad"
        }
        // Looking the member up in getStaffList means a deleted or unknown id returns "bad" before
        // any write.
        val staff = getStaffList().firstOrNull { it.id == id } ?: return "bad"
        // Renaming to the member's own name, even in different letter case, skips the collision
        // check. Any other name must be free in all three namespaces.
        if (!name.trim().equals(staff.name.trim(), true) && isUsernameInUse(name)) return "name"
        // isPinInUse also counts this member's own current PIN, so re-entering it as the new PIN
        // returns "pin".
        if (newPinRaw.isNotEmpty() && isPinInUse(newPinRaw)) return "pin"
        return try {
            val props = loadProps()
            props.setProperty("staff_${id}_name", name.trim())
            props.setProperty("staff_${id}_role", role.trim())
            props.setProperty("staff_${id}_phone", phone.trim())
            props.setProperty("staff_${id}_branch", branchId.toString())
            if (newPinRaw.isNotEmpty()) {
                // Without this key, the stored PIN hash is left untouched.
                props.setProperty("staff_${id}_pinHash", hashPin(newPinRaw))
            }
            storeProps(props)
            null
        } catch (e: Exception) { "bad" }
    }

    /** Salary for a staff member (0 = none set). */
    fun getStaffSalary(id: Long): Double = try { loadProps().getProperty("staff_${id}_salary", "0").toDoubleOrNull() ?: 0.0 } catch (e: Exception) { 0.0 }
    /** Set a staff member's salary (negative values are stored as 0). */
    fun setStaffSalary(id: Long, salary: Double): Boolean = try { val p = loadProps(); p.setProperty("staff_${id}_salary", salary.coerceAtLeast(0.0).toString()); storeProps(p); true } catch (e: Exception) { false }

    /** One saved staff entry (e.g. ADVANCE or SETTLE), numbered in the saved order. */
    data class StaffEntry(
        val index: Int,
        val kind: String,
        val amount: Double,
        val millis: Long,
        val note: String
    )

    /** Every saved entry for a staff member, in saved order. */
    fun getStaffEntries(id: Long): List<StaffEntry> = try {
        /**
         * The entry count is the highest entry number ever used. Deleted entries have no kind and
         * are skipped by mapNotNull, while the others keep their original index.
         */
        val p = loadProps()
        val n = p.getProperty("staff_${id}_ent_count", "0").toIntOrNull() ?: 0
        (1..n).mapNotNull { i ->
            val kind = p.getProperty("staff_${id}_ent_${i}_kind") ?: return@mapNotNull null
            // An unreadable amount or time becomes 0. The index i is the number that
            // deleteStaffEntry expects.
            StaffEntry(
                i, kind, p.getProperty("staff_${id}_ent_${i}_amt", "0").toDoubleOrNull() ?: 0.0,
                p.getProperty("staff_${id}_ent_${i}_ms", "0").toLongOrNull() ?: 0L,
                p.getProperty("staff_${id}_ent_${i}_note", "")
            )
        }
    } catch (e: Exception) { emptyList() }

    /**
     * Records one entry for a staff member.
     * [millis] lets a caller backdate the entry; it defaults to "now".
     */
    fun addStaffEntry(id: Long, kind: String, amount: Double, note: String = "", millis: Long = System.currentTimeMillis()): Boolean = try {
        val p = loadProps()
        // Numbering continues after the highest entry ever used, so a deleted index is never given
        // to a new entry.
        val i = (p.getProperty("staff_${id}_ent_count", "0").toIntOrNull() ?: 0) + 1
        p.setProperty("staff_${id}_ent_count", i.toString())
        p.setProperty("staff_${id}_ent_${i}_kind", kind)
        p.setProperty("staff_${id}_ent_${i}_amt", amount.toString())
        p.setProperty("staff_${id}_ent_${i}_ms", millis.toString())
        // Only the note is trimmed. The kind is stored exactly as given, and staffPay compares it
        // exactly with "SETTLE" and "ADVANCE".
        p.setProperty("staff_${id}_ent_${i}_note", note.trim())
        storeProps(p); true
    } catch (e: Exception) { false }

    /** Current pay-period summary. */
    data class StaffPay(
        val salary: Double,
        val periodStartMillis: Long,
        val taken: Double,
        val entries: List<StaffEntry>
    )

    /** Pay-period summary: the period starts at the latest SETTLE entry; [taken] sums the
     *  ADVANCE entries after it. All entries are listed. */
    fun staffPay(id: Long): StaffPay {
        val entries = getStaffEntries(id)
        /**
         * The period starts at the latest SETTLE time, or at 0 when there is none. Example: SETTLE
         * at 5000 and ADVANCEs of 100 at 4000 and 50 at 6000 give start 5000 and taken 50.
         */
        val start = entries.filter { it.kind == "SETTLE" }.maxOfOrNull { it.millis } ?: 0L
        val salary = getStaffSalary(id)
        /**
         * The comparison is strictly greater, so an ADVANCE with the same millis as the SETTLE
         * counts as already settled.
         */
        val taken = entries.filter { it.kind == "ADVANCE" && it.millis > start }.sumOf { it.amount }
        return StaffPay(salary, start, taken, entries)
    }

    /** Deletes one entry. */
    fun deleteStaffEntry(id: Long, index: Int): Boolean = try {
        val p = loadProps()
        // Only this entry's four keys are removed, and the entry count is left as it is, so the
        // other entries keep their indices.
        listOf("kind", "amt", "ms", "note").forEach { p.remove("staff_${id}_ent_${index}_$it") }
        storeProps(p); true
    } catch (e: Exception) { false }

    /**
     * Updates admin login password after verifying the old password.
     */
    fun updatePassword(oldPasswordRaw: String, newPasswordRaw: String): Pair<Boolean, String> {
        if (!hasProfile()) return Pair(false, "No registered profile found")
        // getProfile reloads the file, so the old password is checked against what is currently on
        // disk.
        val currentProfile = getProfile() ?: return Pair(false, "Failed to load profile")

        // matches is used here, not matchesPassword, so the old-password check has no PIN-shape
        // rule.
        if (!matches(oldPasswordRaw, currentProfile.passwordHash)) {
            return Pair(false, "Old Password is incorrect")
        }

        // The length rule is applied only after the old password verified, so a wrong old password
        // is always reported first.
        if (newPasswordRaw.length < 6) {
            return Pair(false, "New Password must be at least 6 characters")
        }

        return try {
            val props = loadProps()
            // The new password is always written at the full cost. Keys other than passwordHash
            // are kept as loaded.
            props.setProperty("passwordHash", hash(newPasswordRaw))
            storeProps(props)
            Pair(true, "Password updated successfully!")
        } catch (e: Exception) {
            Pair(false, "Failed to update password: ${e.localizedMessage}")
        }
    }

    /**
     * Updates admin login POS PIN after verifying the old PIN.
     */
    fun updatePin(oldPinRaw: String, newPinRaw: String): Pair<Boolean, String> {
        if (!hasProfile()) return Pair(false, "No registered profile found")
        val currentProfile = getProfile() ?: return Pair(false, "Failed to load profile")

        // The old PIN must pass matchesPin, so against a pbkdf2 hash it has to be exactly 4
        // digits.
        if (!matchesPin(oldPinRaw, currentProfile.pinHash)) {
            return Pair(false, "Old PIN is incorrect")
        }

        // Shape example: "0123" passes, while "123" and "12a4" are rejected.
        if (newPinRaw.length != 4 || !newPinRaw.all { it.isDigit() }) {
            return Pair(false, "New PIN must be exactly 4 digits")
        }

        // The new admin PIN must not match a staff or branch PIN.
        if (getStaffList().any { matchesPin(newPinRaw, it.pinHash) } ||
            getBranches().any { matchesPin(newPinRaw, it.pinHash) }) {
            // Staff and branch PINs are checked here. The admin password is not
            // checked.
            return Pair(false, "This PIN is already used by a staff member")
        }

        return try {
            val props = loadProps()
            // The PIN is written at PIN cost, which is why pinNeedsRehash treats any higher round
            // count as outdated.
            props.setProperty("pinHash", hashPin(newPinRaw))  // 4-digit → PIN-cost hash
            storeProps(props)
            Pair(true, "PIN updated successfully!")
        } catch (e: Exception) {
            Pair(false, "Failed to update PIN: ${e.localizedMessage}")
        }
    }

    // Master key for the "Forgot Password?" recovery. Only its hash is stored.
    internal const val MASTER_KEY_HASH =
        "pbkdf2\$120000\$dc17fa41510eea72ca90a34131b7efc5\$caa654dca11fcce21bccfe351425ba8906c4876cb245a27113a05a20f5fd385a"

    private const val DEFAULT_ADMIN_USERNAME = "admin"

    // Wrong master keys before each lockout: every MASTER_TRIES-th miss
    // locks for 10 minutes, doubled per further round (shift capped at 6).
    // A correct key clears the counters.
    private const val MASTER_TRIES = 3

    /**
     * Per-install keys that are never included in [sharedEntries] and never
     * overwritten by [applySharedEntries].
     */
    private val LOCAL_ONLY_KEYS = setOf(
        "deviceToken", "rememberedLogin", "masterFails", "masterLockUntil"
    )

    /**
     * Seconds left on the master-key lockout (0 = no lock).
     */
    fun masterKeyLockSeconds(): Long {
        // A missing, unreadable or non-numeric lock time reads as 0, meaning no lock.
        val until = try { loadProps().getProperty("masterLockUntil")?.toLongOrNull() ?: 0L } catch (e: Exception) { 0L }
        // Integer division truncates, so 59999 ms left shows as 59 s. A lock time in the past
        // gives a negative number, which is raised to 0.
        return ((until - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
    }

    /**
     * Checks the master recovery key with the same lockout accounting as
     * [resetWithMasterKey], without changing the password or PIN.
     */
    fun checkMasterKey(masterKey: String): Pair<Boolean, String> {
        // Unlike resetWithMasterKey, this does not require a profile; without the file, loadProps
        // throws and the catch reports it.
        return try {
            val props = loadProps()
            val now = System.currentTimeMillis()
            val until = props.getProperty("masterLockUntil")?.toLongOrNull() ?: 0L
            // While locked, the key is not checked and masterFails does not grow. The +1 rounds
            // the seconds up, so 500 ms left shows as 1 s.
            if (until > now) false to "Locked after wrong tries. Try again in ${(until - now) / 1000 + 1} seconds."
            else if (!matches(masterKey.trim(), MASTER_KEY_HASH)) {
                // A missing or unreadable counter starts from 0, so the first miss stores 1.
                val fails = (props.getProperty("masterFails")?.toIntOrNull() ?: 0) + 1
                props.setProperty("masterFails", fails.toString())
                if (fails % MASTER_TRIES == 0) {
                    // Lock length worked: fails 3 gives 10 shl 0, or 10 minutes; 6 gives 20; 9
                    // gives 40; 21 and above give 10 shl 6, or 640 minutes. Fails 4 and 5 set no
                    // new lock.
                    val lockMins = 10L shl ((fails / MASTER_TRIES - 1).coerceAtMost(6))
                    props.setProperty("masterLockUntil", (now + lockMins * 60_000).toString())
                }
                // The miss counter is saved even when no lock starts, so it survives a restart.
                storeProps(props)
                false to "Wrong master key"
            }
            else {
                // A correct key removes both the counter and the lock, starting the next round
                // from zero.
                props.remove("masterFails"); props.remove("masterLockUntil"); storeProps(props)
                true to "OK"
            }
        } catch (e: Exception) {
            false to "Could not check: ${e.localizedMessage}"
        }
    }

    fun resetWithMasterKey(masterKey: String, newPasswordRaw: String, newPinRaw: String): Pair<Boolean, String> {
        // Unlike checkMasterKey, a missing profile is reported here without reading the file.
        if (!hasProfile()) return Pair(false, "No shop on this computer")
        return try {
            val props = loadProps()
            val now = System.currentTimeMillis()
            val until = props.getProperty("masterLockUntil")?.toLongOrNull() ?: 0L
            // Master-key checks are refused while locked, the same way checkMasterKey refuses
            // them.
            if (until > now)
                return Pair(false, "Locked after wrong tries. Try again in ${(until - now) / 1000 + 1} seconds.")
            // This lockout accounting is identical to checkMasterKey, so both paths share one miss
            // counter and one lock time.
            if (!matches(masterKey.trim(), MASTER_KEY_HASH)) {
                val fails = (props.getProperty("masterFails")?.toIntOrNull() ?: 0) + 1
                props.setProperty("masterFails", fails.toString())
                if (fails % MASTER_TRIES == 0) {
                    val lockMins = 10L shl ((fails / MASTER_TRIES - 1).coerceAtMost(6))
                    props.setProperty("masterLockUntil", (now + lockMins * 60_000).toString())
                }
                storeProps(props)
                return Pair(false, "Wrong master key")
            }
            // The new secrets are validated only after the key verified, so bad input never counts
            // as a miss.
            if (newPasswordRaw.length < 6) return Pair(false, "New password must be at least 6 characters")
            if (newPinRaw.length != 4 || !newPinRaw.all { it.isDigit() }) return Pair(false, "New PIN must be exactly 4 digits")
            // For example, a password of "123456" and a PIN of "1234" are allowed, because the two
            // are only compared for exact equality.
            if (newPasswordRaw == newPinRaw) return Pair(false, "Password and PIN must be different")
            // The new admin PIN must not match a staff or branch PIN.
            if (getStaffList().any { matchesPin(newPinRaw, it.pinHash) } ||
                getBranches().any { matchesPin(newPinRaw, it.pinHash) })
                return Pair(false, "This PIN is already used by a staff member")
            // Both secrets are replaced in the same write, the password at full cost and the PIN
            // at PIN cost.
            props.setProperty("passwordHash", hash(newPasswordRaw))
            props.setProperty("pinHash", hashPin(newPinRaw))   // 4-digit → PIN-cost hash
            // The lock counters are cleared in the same write as the new secrets.
            props.remove("masterFails"); props.remove("masterLockUntil")
            // masterResetAt is written here; no code in this object reads it back.
            props.setProperty("masterResetAt", CurrencyUtils.nowTimestamp())
            storeProps(props)
            Pair(true, "Password and PIN changed. Log in with the new password.")
        } catch (e: Exception) {
            Pair(false, "Could not save: ${e.localizedMessage}")
        }
    }

    /**
     * Adopts admin password / PIN hashes set remotely. Only well-formed
     * pbkdf2 hashes are taken; returns false if neither is.
     */
    fun applyRemoteLogin(passwordHash: String, pinHash: String): Boolean {
        if (!hasProfile()) return false
        // Only the prefix and the 4-part split are checked. For example, "pbkdf2$a$b" has 3 parts
        // and is rejected, while non-numeric fields pass here and later fail verification in
        // slowMatches.
        val valid = { h: String -> h.startsWith("pbkdf2$") && h.split('$').size == 4 }
        val pw = passwordHash.takeIf(valid)
        val pin = pinHash.takeIf(valid)
        // Either hash may be adopted alone; the other stored hash stays as it was.
        if (pw == null && pin == null) return false
        return try {
            val props = loadProps()
            pw?.let { props.setProperty("passwordHash", it) }
            pin?.let { props.setProperty("pinHash", it) }
            // remoteResetAt records when remote hashes were adopted; no code in this object reads
            // it.
            props.setProperty("remoteResetAt", CurrencyUtils.nowTimestamp())
            storeProps(props)
            true
        } catch (e: Exception) { false }
    }

    /** Store id derived from the owner email (lower-cased, "." and "@" → "_"), or "" without one. */
    fun storeUid(): String =
        getProfile()?.email?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
            ?.replace(".", "_")?.replace("@", "_") ?: ""

    /** Saves a server-verified owner password as the local admin password. */
    fun acceptServerOwnerPassword(password: String): StaffUser? {
        // A password shorter than 6 characters is refused, matching the local change rules.
        if (!hasProfile() || password.length < 6) return null
        return try {
            val props = loadProps()
            // The password is hashed locally with a fresh salt, and only passwordHash changes.
            props.setProperty("passwordHash", hash(password))
            storeProps(props)
            // The returned admin user has id 0, the same user that checkAdminSecret logins
            // produce.
            adminUser()
        } catch (e: Exception) { null }
    }

    /**
     * Builds the login user for a server staff account (id 1000000 + [serverId])
     * and remembers its email + password as a netstaff_<email> entry, so
     * [verifyUserCredentials] can sign it in locally.
     */
    fun rememberServerStaff(email: String, password: String, serverId: Long, name: String, serverRole: String): StaffUser {
        // Case-insensitive "manager" or "admin" becomes Manager, and any other server role becomes
        // Cashier.
        val role = if (serverRole.equals("manager", true) || serverRole.equals("admin", true)) "Manager" else "Cashier"
        // Example: serverId 42 gives id 1000042, keeping server staff apart from local slot ids. A
        // blank name falls back to the part of the email before '@'.
        val user = StaffUser(1_000_000 + serverId, name.ifBlank { email.substringBefore('@') }, role)
        try {
            val props = loadProps()
            props.setProperty(
                "netstaff_${email.trim().lowercase()}",
                listOf(hash(password), user.id, role, user.name.replace("|", " ")).joinToString("|")
            )
            storeProps(props)
        } catch (e: Exception) {}
        return user
    }

    // ---------- Registered-device pairing token ----------

    /**
     * This computer's registered-device token, or null if never paired.
     * Stored in the hidden config file, NOT the database.
     */
    fun deviceToken(): String? = try {
        // A blank stored token is treated the same as no token.
        if (!hasProfile()) null else loadProps().getProperty("deviceToken")?.takeIf { it.isNotBlank() }
    } catch (e: Exception) { null }

    /** Saves the token issued when this computer registers the device. */
    fun saveDeviceToken(token: String): Boolean = try {
        if (!hasProfile()) false else {
            // The token is trimmed before it is stored.
            val props = loadProps(); props.setProperty("deviceToken", token.trim()); storeProps(props); true
        }
    } catch (e: Exception) { false }

    /** Removes this computer's device token, if one is stored. */
    fun clearDeviceToken() {
        try {
            val props = loadProps()
            // When there is no token, nothing is written to disk.
            if (props.getProperty("deviceToken").isNullOrBlank()) return
            props.remove("deviceToken")
            storeProps(props)
        } catch (e: Exception) {}
    }

    // ---------- Remember "stay signed in" on this computer ----------

    /** True if this computer was set to stay signed in. */
    fun hasRememberedLogin(): Boolean = try {
        // Only the exact string "true" counts as remembered.
        hasProfile() && loadProps().getProperty("rememberedLogin") == "true"
    } catch (e: Exception) { false }

    /** Marks this computer to stay signed in. */
    fun rememberLogin() {
        // An existing flag returns before any write, so repeated calls do not rewrite the file.
        if (!hasProfile() || hasRememberedLogin()) return
        try {
            val props = loadProps()
            props.setProperty("rememberedLogin", "true")
            storeProps(props)
        } catch (e: Exception) {}
    }

    // ---------- Shared-settings snapshot ----------

    /**
     * Every auth property except [LOCAL_ONLY_KEYS], as raw strings — the
     * shared-settings snapshot.
     */
    fun sharedEntries(): Map<String, String> = try {
        if (!hasProfile()) emptyMap() else {
            val p = loadProps()
            // stringPropertyNames lists every key, and getProperty returns the value exactly as
            // stored, including hashes.
            p.stringPropertyNames().filter { it !in LOCAL_ONLY_KEYS }.associateWith { p.getProperty(it) }
        }
    } catch (e: Exception) { emptyMap() }

    /**
     * Replaces this computer's shared keys with [shared]. Shared keys are
     * REPLACED, not merged; [LOCAL_ONLY_KEYS] keep their current value (or
     * absence) and are never imported.
     */
    fun applySharedEntries(shared: Map<String, String>): Boolean {
        // An empty map returns false, so an empty snapshot can never wipe the shared keys.
        if (!hasProfile() || shared.isEmpty()) return false
        return try {
            val props = loadProps()
            // Every non-local key is removed first, so keys missing from shared disappear here
            // instead of surviving.
            props.stringPropertyNames().filter { it !in LOCAL_ONLY_KEYS }.forEach { props.remove(it) }
            // Local-only keys in shared are skipped, so an incoming snapshot cannot overwrite this
            // computer's token, remembered-login flag or lockout.
            shared.filterKeys { it !in LOCAL_ONLY_KEYS }.forEach { (k, v) -> props.setProperty(k, v) }
            storeProps(props)
            true
        } catch (e: Exception) { false }
    }

    // ---------- Shop primary phone ----------

    /**
     * Saves the shop's primary phone number.
     */
    fun updatePhone(newPhone: String): Boolean = try {
        if (!hasProfile()) false else {
            // Only phoneNumber changes; every other key is written back as loaded.
            val props = loadProps(); props.setProperty("phoneNumber", newPhone.trim()); storeProps(props); true
        }
    } catch (e: Exception) { false }

    /** Saves the profile's company name, phone, address and CR number. */
    fun updateProfileInfo(profile: CompanyProfile): Boolean = try {
        if (!hasProfile()) false else {
            // The email and both hashes are not touched here, even though profile carries them.
            val props = loadProps()
            props.setProperty("companyName", profile.companyName.trim())
            props.setProperty("phoneNumber", profile.phoneNumber.trim())
            props.setProperty("address", profile.address.trim())
            props.setProperty("crNumber", profile.crNumber.trim())
            storeProps(props)
            true
        }
    } catch (e: Exception) { false }

    // ---------- Branch accounts ----------

    /**
     * Login user for a branch: a Manager with id `-branchId`, carrying the branch id.
     */
    private fun branchManagerUser(b: Branch) = StaffUser(-b.id, b.name, "Manager", branchId = b.id)

    /**
     * LIMIT means the subscription's branch cap has been reached. The other values name the first
     * failed rule in validateBranch, or FAILED for a missing branch or a write error.
     */
    enum class BranchResult { OK, NAME_REQUIRED, NAME_IN_USE, EMAIL_INVALID, EMAIL_IN_USE, PASSWORD_SHORT, PIN_INVALID, PIN_IN_USE, FAILED, LIMIT }

    /**
     * Saves a branch account from the server locally, matched by id or
     * email; details are only written when the branch is new here. The
     * server's password hash is always adopted. Returns the branch's manager
     * user, or null.
     */
    fun rememberServerBranch(
        id: Long, name: String, email: String, passwordHash: String,
        location: String, phone: String
    ): StaffUser? {
        // The server hash must use the pbkdf2 prefix, so a legacy SHA-256 hash from the server is
        // refused.
        if (!hasProfile() || id <= 0 || name.isBlank() || email.isBlank() || !passwordHash.startsWith("pbkdf2\$")) return null
        return try {
            val props = loadProps()
            val count = props.getProperty("branch_count", "0").toIntOrNull() ?: 0
            // A branch matches by id or by email ignoring case, so a branch already stored under a
            // different local slot is found by its email.
            val existing = getBranches().firstOrNull { it.id == id || it.email.equals(email, true) }
            // Reuse an existing local branch's id; otherwise the branch is
            // stored under the server id.
            val useId = existing?.id ?: id
            if (existing == null) {
                // Example: with branch_count 2 and a new server id 5, the count becomes 5. Slots 3
                // and 4 have no name and are skipped by getBranches.
                if (id > count) props.setProperty("branch_count", id.toString())
                props.setProperty("branch_${useId}_name", name.trim())
                props.setProperty("branch_${useId}_location", location.trim())
                props.setProperty("branch_${useId}_email", email.trim())
                // A new branch gets no pinHash here, so until one is set it can sign in only with
                // the password.
                props.setProperty("branch_${useId}_phone", phone.trim())
            }
            // Adopt the server's password hash so the branch can log in locally.
            props.setProperty("branch_${useId}_passwordHash", passwordHash)
            storeProps(props)
            // The branch is read back from disk, so null here means the written slot did not load
            // as a branch.
            getBranch(useId)?.let { branchManagerUser(it) }
        } catch (e: Exception) { null }
    }

    fun getBranches(): List<Branch> {
        if (!hasProfile()) return emptyList()
        return try {
            val props = loadProps()
            // The branch count is the highest slot in use. Slots without a name are skipped, so
            // ids can have gaps.
            val n = props.getProperty("branch_count", "0").toIntOrNull() ?: 0
            (1..n).mapNotNull { i ->
                val name = props.getProperty("branch_${i}_name", "")
                // The argument order here has to match the Branch constructor's parameter order,
                // since every field is passed by position.
                if (name.isBlank()) null else Branch(
                    i.toLong(), name,
                    props.getProperty("branch_${i}_location", ""),
                    props.getProperty("branch_${i}_email", ""),
                    props.getProperty("branch_${i}_phone", ""),
                    props.getProperty("branch_${i}_passwordHash", ""),
                    props.getProperty("branch_${i}_pinHash", ""),
                    props.getProperty("branch_${i}_shopName", ""),
                    props.getProperty("branch_${i}_shopNameAr", ""),
                    props.getProperty("branch_${i}_crNumber", ""),
                    props.getProperty("branch_${i}_vatin", ""),
                    props.getProperty("branch_${i}_logoFile", ""),
                    props.getProperty("branch_${i}_stampFile", ""),
                    props.getProperty("branch_${i}_design", ""),
                    props.getProperty("branch_${i}_ownerName", ""),
                    props.getProperty("branch_${i}_category", "POS").ifBlank { "POS" }
                )
            }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * One branch by id, or null.
     */
    fun getBranch(id: Long): Branch? = getBranches().firstOrNull { it.id == id }

    /**
     * Saves a branch's bill design.
     */
    fun setBranchDesign(id: Long, design: String): Boolean {
        // An unknown or deleted branch id returns false before loading for the write.
        if (getBranch(id) == null) return false
        return try {
            val props = loadProps(); props.setProperty("branch_${id}_design", design)
            storeProps(props); true
        } catch (e: Exception) { false }
    }

    /**
     * Every collision rule a branch is checked against before the write: a
     * unique name, a valid and unique email, a password of at least 6
     * characters and a free 4-digit PIN. [selfId] is the branch being edited
     * (null on ADD), so it doesn't collide with itself.
     */
    private fun validateBranch(
        selfId: Long?, name: String, email: String,
        passwordRaw: String?, pinRaw: String?
    ): BranchResult {
        // others is every branch except the one being edited. With selfId null, nothing is
        // excluded.
        val others = getBranches().filter { it.id != selfId }
        val n = name.trim(); val e = email.trim()
        // The checks run in a fixed order, and the first failure is the result returned.
        if (n.isEmpty()) return BranchResult.NAME_REQUIRED
        // A branch name also collides with the admin username and staff names.
        if (others.any { it.name.trim().equals(n, true) } || n.equals(getAdminUsername(), true) ||
            getStaffList().any { it.name.trim().equals(n, true) }) return BranchResult.NAME_IN_USE
        if (!e.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))) return BranchResult.EMAIL_INVALID
        if (others.any { it.email.equals(e, true) }) return BranchResult.EMAIL_IN_USE
        // A null password means it is unchanged and is not checked.
        if (passwordRaw != null && passwordRaw.length < 6) return BranchResult.PASSWORD_SHORT
        // A PIN already in use is rejected unless it is the edited branch's own.
        if (pinRaw != null) {
            if (pinRaw.length != 4 || !pinRaw.all { it.isDigit() }) return BranchResult.PIN_INVALID
            // The edited branch's own PIN hash is read from disk so its current PIN does not count
            // as a collision.
            val ownPinHash = selfId?.let { getBranch(it)?.pinHash }
            // isPinInUse also finds this branch's own PIN, so the collision is excused only when
            // the PIN matches its own stored hash.
            if (isPinInUse(pinRaw) && (ownPinHash == null || !matchesPin(pinRaw, ownPinHash))) return BranchResult.PIN_IN_USE
        }
        return BranchResult.OK
    }

    /**
     * Writes a branch's bill-details fields into an already-open [props].
     */
    private fun putBillDetails(props: Properties, id: Long, d: Branch) {
        // Shop name, CR number and the other text fields are trimmed. The logo and stamp file
        // values are stored exactly as given.
        props.setProperty("branch_${id}_shopName", d.shopName.trim())
        props.setProperty("branch_${id}_shopNameAr", d.shopNameAr.trim())
        props.setProperty("branch_${id}_crNumber", d.crNumber.trim())
        props.setProperty("branch_${id}_vatin", d.vatin.trim())
        props.setProperty("branch_${id}_logoFile", d.logoFile)
        props.setProperty("branch_${id}_stampFile", d.stampFile)
        props.setProperty("branch_${id}_ownerName", d.ownerName.trim())
        // A blank category is stored as "POS".
        props.setProperty("branch_${id}_category", d.category.ifBlank { "POS" })
    }

    /**
     * Adds a branch. If [details] is given, its bill-details fields are
     * saved in the same write. Returns the reason on
     * failure so the admin form can say what collided.
     */
    fun addBranch(
        name: String, location: String, email: String, phone: String,
        password: String, pin: String, details: Branch? = null
    ): BranchResult {
        if (!hasProfile()) return BranchResult.FAILED
        // Branch limit from the cached subscription; 0 = no cap.
        val max = SubscriptionGuard.cachedMaxBranches()
        // getBranches counts only live branches, so empty slots do not use up the cap.
        if (max > 0 && getBranches().size >= max) return BranchResult.LIMIT
        // validateBranch with a null selfId treats every existing branch as another branch.
        validateBranch(null, name, email, password, pin).let { if (it != BranchResult.OK) return it }
        return try {
            val props = loadProps()
            val currentCount = props.getProperty("branch_count", "0").toIntOrNull() ?: 0
            // The new slot comes after the highest slot ever used, including slots raised by
            // rememberServerBranch.
            val newCount = currentCount + 1
            props.setProperty("branch_count", newCount.toString())
            props.setProperty("branch_${newCount}_name", name.trim())
            props.setProperty("branch_${newCount}_location", location.trim())
            props.setProperty("branch_${newCount}_email", email.trim())
            props.setProperty("branch_${newCount}_phone", phone.trim())
            // The password is always hashed at full cost and the PIN at PIN cost, and both are
            // required on add.
            props.setProperty("branch_${newCount}_passwordHash", hash(password))
            // Branch PINs are 4-digit login credentials → PIN-cost hash.
            props.setProperty("branch_${newCount}_pinHash", hashPin(pin))
            // Bill details, when given, go into the same write, so a branch is never saved
            // half-filled.
            details?.let { putBillDetails(props, newCount.toLong(), it) }
            storeProps(props)
            BranchResult.OK
        } catch (e: Exception) { BranchResult.FAILED }
    }

    /**
     * Updates a branch. A blank [newPassword] / [newPin] KEEPS the current one. When [details]
     * is given, the bill fields are replaced too.
     */
    fun updateBranch(
        id: Long, name: String, location: String, email: String, phone: String,
        newPassword: String, newPin: String, details: Branch? = null
    ): BranchResult {
        // A missing branch gives FAILED before any validation.
        getBranch(id) ?: return BranchResult.FAILED
        // A blank new password or PIN becomes null, so validateBranch skips those checks.
        val pw = newPassword.takeIf { it.isNotBlank() }
        val pin = newPin.takeIf { it.isNotBlank() }
        validateBranch(id, name, email, pw, pin).let { if (it != BranchResult.OK) return it }
        return try {
            val props = loadProps()
            props.setProperty("branch_${id}_name", name.trim())
            props.setProperty("branch_${id}_location", location.trim())
            props.setProperty("branch_${id}_email", email.trim())
            props.setProperty("branch_${id}_phone", phone.trim())
            // A blank value keeps the stored hash untouched.
            if (newPassword.isNotBlank()) props.setProperty("branch_${id}_passwordHash", hash(newPassword))
            if (newPin.isNotBlank()) props.setProperty("branch_${id}_pinHash", hashPin(newPin))
            // Without details, the stored bill fields are kept, including the design.
            details?.let { putBillDetails(props, id, it) }
            storeProps(props)
            BranchResult.OK
        } catch (e: Exception) { BranchResult.FAILED }
    }

    /**
     * Deletes a branch. Staff assigned to it are UNASSIGNED (branch 0) rather than deleted.
     */
    fun deleteBranch(id: Long): Boolean {
        // Id 0 is rejected because it means "no branch" for staff, and an unknown id is also
        // rejected.
        if (id == 0L || getBranch(id) == null) return false
        return try {
            val props = loadProps()
            // Every branch_<id> field is removed. branch_count is left as it is, so the slot stays
            // empty and is never reused by addBranch.
            listOf(
                "name", "location", "email", "phone", "passwordHash", "pinHash",
                "shopName", "shopNameAr", "crNumber", "vatin", "logoFile", "stampFile", "design", "ownerName", "category"
            ).forEach { field -> props.remove("branch_${id}_$field") }
            // Staff in this branch are moved to branch 0 instead of being deleted, in the same
            // write as the branch removal.
            getStaffList().filter { it.branchId == id }.forEach { props.setProperty("staff_${it.id}_branch", "0") }
            storeProps(props)
            true
        } catch (e: Exception) { false }
    }
}
