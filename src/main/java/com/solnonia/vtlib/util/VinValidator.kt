package com.solnonia.vtlib.util

import android.text.TextUtils

/**
 * Class to validate a vehicle identification number.
 */
object VinValidator {

    /**
     * Validates a potential vehicle identification number.
     * @param vin The potential vehicle identification number string.
     * @return true if the vin is a valid vehicle identification number.
     */
    fun isValidVin(vin: String?) : Boolean {
        if (TextUtils.isEmpty(vin)) return false

        val regex = "^-?(?=.*[0-9])(?=.*[a-zA-Z])[0-9a-zA-Z]{17}$".toRegex()
        if (!regex.matches(vin!!)) return false

        val vinWithoutDash = vin.removePrefix("-")
        // Index 8 holds the check digit. WEIGHTS has 0 there, so the check digit adds nothing to
        // the sum.
        val checkDigit = vinWithoutDash[8]
        val charValues = ArrayList<Int>()

        for (ch in vinWithoutDash.toCharArray()) {
            val value = charToValue(ch) ?: return false
            charValues.add(value)
        }

        var sum = 0

        for (i in charValues.indices) {
            sum += charValues[i] * WEIGHTS[i]
        }

        // A remainder of 10 must be written as 'X'. For example, a sum of 351 gives 351 % 11 = 10,
        // so only 'X' or 'x' passes.
        val digit = sum % 11
        return if (digit == 10 && Character.toUpperCase(checkDigit) == 'X') {
            true
        } else {
            // The isDigit guard stops a letter's getNumericValue from matching the remainder.
            Character.isDigit(checkDigit) && digit == Character.getNumericValue(checkDigit)
        }
    }

    /**
     * Converts one vin character to a decimal value.
     * @param c One character of the vin string.
     * @return The converted integer value.
     */
    private fun charToValue(c: Char): Int? {
        if (Character.isDigit(c)) {
            return Character.getNumericValue(c)
        }

        val u = Character.toUpperCase(c)
        val charValueGroup = CHAR_VALUES.firstOrNull { it.keys.contains(u) }
        return charValueGroup?.value
    }

    private val WEIGHTS = intArrayOf(8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2)

    private val CHAR_VALUES = arrayListOf(
        CharValueGroup(arrayOf('A', 'J'), 1),
        CharValueGroup(arrayOf('B', 'K', 'S'), 2),
        CharValueGroup(arrayOf('C', 'L', 'T'), 3),
        CharValueGroup(arrayOf('D', 'M', 'U'), 4),
        CharValueGroup(arrayOf('E', 'N', 'V'), 5),
        CharValueGroup(arrayOf('F', 'W'), 6),
        CharValueGroup(arrayOf('G', 'P', 'X'), 7),
        CharValueGroup(arrayOf('H', 'Y'), 8),
        CharValueGroup(arrayOf('R', 'Z'), 9)
    )

    private class CharValueGroup(val keys: Array<Char>, val value: Int)
}
