/*
 * Serializable contestant record whose display name is derived from its parts.
 */
package ca.telvovik.leTricheur.data.model

import java.io.Serializable

data class Contestant (
    var id: Int?,
    var firstName: String?,
    var lastName: String?,
    var imgUrl: String?
) : Serializable {

    /**
     * Joins with one space, so "Ana" and "Roy" give "Ana Roy"; null when either part is null.
     */
    val fullName: String? get() {
         return if (firstName != null && lastName != null) {
              "$firstName ${lastName}"
         } else {
             return null
         }
    }

    override fun toString(): String {
        return "id: $id, firstName: $firstName, lastName: $lastName, imgUrl: $imgUrl"
    }
}
