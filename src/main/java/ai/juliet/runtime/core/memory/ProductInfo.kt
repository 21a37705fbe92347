/*
 * Serializable product record whose stock flag, description and category default to true, empty
 * and "general" when left out.
 */
package ai.juliet.runtime.core.memory

import kotlinx.serialization.Serializable

@Serializable
data class ProductInfo(
  val id: String,
  val name: String,
  val price: Double,
  val inStock: Boolean = true,
  val description: String = "",
  val category: String = "general"
)
