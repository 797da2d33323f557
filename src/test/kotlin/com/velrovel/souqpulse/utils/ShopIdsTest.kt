package com.velrovel.souqpulse.utils

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class ShopIdsTest {
    private val home = ShopSync.dir
    private val dir = Files.createTempDirectory("shopids").toFile()

    @AfterTest
    fun restore() {
        ShopSync.dir = home
        dir.deleteRecursively()
    }

    @Test
    fun idsStayInsideThisComputersBlock() {
        ShopSync.dir = dir
        File(dir, "shop_sync.properties").writeText("server=lan|x|shop\ngen=2\nslot=3\nafter=0\n")
        assertEquals(3_000_000L, ShopIds.base)
        // Ids of other computers' blocks, below and above, are not counted.
        assertEquals(3_000_042L, ShopIds.next(listOf(5L, 3_000_041L, 4_000_007L, 3_000_000L)))
        assertEquals(3_000_001L, ShopIds.next(listOf(2_999_999L, 4_000_001L)))

        // A computer that has not joined (-1) uses the first block.
        File(dir, "shop_sync.properties").writeText("server=lan|x|shop\ngen=0\nslot=-1\n")
        assertEquals(8L, ShopIds.next(listOf(7L, 1_000_001L)))
    }
}
