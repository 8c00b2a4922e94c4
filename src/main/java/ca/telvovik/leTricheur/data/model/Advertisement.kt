package ca.telvovik.leTricheur.data.model

import java.io.Serializable

/**
 * This model is use to know which advertisement need to be display in which time
 */
data class Advertisement(var beginTimecode: Int,
                         var endTimecode: Int): Serializable
