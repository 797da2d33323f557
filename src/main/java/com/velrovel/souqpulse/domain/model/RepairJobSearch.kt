/*
 * Searches repair jobs and suggests customers using only in-memory lists. phoneKey is the shared
 * link between the functions: history and contacts treat phones as the same customer when their
 * last eight digits match, and matches has a digit-based phone path besides its word search.
 */
package com.velrovel.souqpulse.domain.model

/**
 * محرّك البحث عن أمر الصيانة — صِرف (لا يلمس Room ولا Android):
 *
 * - البحث يطابق كلمات الاستعلام على مجموع حقول الأمر، أو رقم الهاتف
 *   إذا كان الاستعلام أرقامًا فقط.
 * - سجلّ الزبون يُطابَق بآخر 8 أرقام من الهاتف.
 * - اقتراح الزبائن السابقين يسحب من الأمور + جدول الزبائن معًا.
 */
object RepairJobSearch {
    /** المفتاح: آخر 8 خانات أرقام (أقل من 6 أو كلها أصفار = لا مفتاح). */
    fun phoneKey(phone: String): String {
        // For example, "+961 3 123 456" has the digits 9613123456, which gives the key 13123456.
        val d = phone.filter { it.isDigit() }.takeLast(8)
        // An empty result means "no key", so short or all-zero numbers never group together.
        return if (d.length >= 6 && d.any { it != '0' }) d else ""
    }

    /**
     * يطابق أمرًا بكلمات البحث: كل كلمة يجب أن توجد في مجموع حقول الأمر.
     */
    fun matches(j: RepairJob, query: String): Boolean {
        val q = query.trim().lowercase()
        val words = q.split(Regex("\\s+")).filter { it.isNotEmpty() }
        // A blank or whitespace-only query matches every job.
        if (words.isEmpty()) return true
        val haystack = listOf(
            j.number, j.remoteNumber, j.customerName, j.customerPhone,
            j.device, j.problem, j.service, j.note
        ).joinToString(" ").lowercase()
        // بحث بالهاتف رقميًا: هل يحوي هاتف الزبون آخر 8 خانات من أرقام البحث.
        val digits = query.filter { it.isDigit() }
        // The phone path applies only when the query holds nothing but digits and the characters "
        // +-()", with at least three digits. If it finds no phone match, the word check below
        // still runs.
        if (digits.length >= 3 && query.all { it.isDigit() ||
                " +-()".contains(it) }) {
            val phoneDigits = j.customerPhone.filter { it.isDigit() }
            if (phoneDigits.contains(digits.takeLast(8))) return true
        }
        return words.all { haystack.contains(it) }
    }

    /** سجلّ الزبون: كل أموره بنفس آخر-8 رقمًا من الهاتف، الأحدث أولًا. */
    fun history(jobs: List<RepairJob>, phone: String, except: Long = -1): List<RepairJob> {
        val key = phoneKey(phone)
        // Without a key there is no history, rather than every keyless job.
        if (key.isEmpty()) return emptyList()
        return jobs.filter { it.id != except && phoneKey(it.customerPhone) == key }
            .sortedByDescending { it.createdAt }
    }

    /** زبون مقترح: اسم + هاتف + عدد أموره السابقة. */
    data class Contact(val name: String, val phone: String, val jobs: Int)

    /**
     * اقتراح الزبائن أثناء الكتابة: يكفي حرفان للبحث بالاسم، أو رقم من
     * 3 خانات للبحث بالهاتف. يجمع الأمور + جدول الزبائن، يدمج لكل هاتف،
     * ويحسب عدد أمور كل زبون.
     */
    fun contacts(
        customers: List<Customer>, jobs: List<RepairJob>,
        query: String, limit: Int = 5
    ): List<Contact> {
        val q = query.trim()
        val digits = q.filter { it.isDigit() }
        /**
         * "ab" searches by name and "123" searches by phone. "12" does neither, so it returns
         * empty.
         */
        val byName = q.length >= 2 && digits.length < 3
        if (!byName && digits.length < 3) return emptyList()
        /**
         * Jobs come newest first, before the customer table, so each group's first entry comes
         * from the newest job. That entry supplies the phone, and the name is the first non-blank
         * one in the group.
         */
        val pairs = (jobs.sortedByDescending { it.createdAt }
            .map { it.customerName to it.customerPhone } + customers.map { it.name to it.phone })
        return pairs.filter { phoneKey(it.second).isNotEmpty() }
            .groupBy { phoneKey(it.second) }
            .map { (_, g) -> (g.firstOrNull { it.first.isNotBlank() }?.first ?: "") to g.first().second }
            .filter { (name, phone) ->
                if (byName) name.contains(q, ignoreCase = true)
                else phone.filter { it.isDigit() }.contains(digits.takeLast(8))
            }
            .take(limit)
            .map { (name, phone) -> Contact(name, phone, jobs.count { phoneKey(it.customerPhone) == phoneKey(phone) }) }
    }
}
