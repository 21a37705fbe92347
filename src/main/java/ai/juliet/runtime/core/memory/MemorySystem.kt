/*
 * Keeps four in-memory stores (an episode log, a product catalog with a list of facts, workflows
 * keyed by id, and string preferences) and seeds the catalog and preferences when constructed.
 * Lookups scan the stored values and compare lowercased text, returning the first hit in the map's
 * iteration order, so the winner among several matches is not fixed. No method removes or edits
 * entries.
 */
package ai.juliet.runtime.core.memory

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

// ─── Memory System ────────────────────────────────────────────────────────────

/**
 * A multi-layered memory system integrating episodic, semantic, and procedural memory.
 * Uses simple keyword matching for lookups.
 */
class MemorySystem {
    // 1. Episodic Memory: chronological log of past chat / operations
    private val episodicLog = CopyOnWriteArrayList<EpisodicMemoryEntry>()

    // 2. Semantic Facts / Catalog: products and rules
    private val productCatalog = ConcurrentHashMap<String, ProductInfo>()
    private val facts = CopyOnWriteArrayList<SemanticFact>()

    // 3. Procedural Rules: automation workflows
    private val proceduralWorkflows = ConcurrentHashMap<String, ProceduralWorkflow>()

    // In-memory Preferences & Config
    private val preferences = ConcurrentHashMap<String, String>()

    /**
     * Runs after the field initializers above, so productCatalog and preferences already exist
     * when the seed data is added.
     */
    init {
        // Bootstrap Default Products (Fashion store inventory)
        registerProduct(ProductInfo("p1", "Blue Shirt", 799.0, true, "Premium cotton casual blue shirt, all sizes."))
        registerProduct(ProductInfo("p2", "White Linen Shirt", 999.0, true, "100% pure breathable linen white shirt."))
        registerProduct(ProductInfo("p3", "Black Denim Jeans", 1299.0, true, "Slim fit stretch black denim."))
        registerProduct(ProductInfo("p4", "Leather Belt", 499.0, true, "Genuine full-grain brown leather belt."))

        // Default Preferences
        preferences["max_auto_discount"] = "500"
        preferences["shop_name"] = "Juliet Fashion Boutique"
    }

    // ── Episodic Memory Operations ──
    fun recordEpisode(channel: String, summary: String, details: Map<String, String> = emptyMap()) {
        // The log is appended in call order, which keeps the newest episodes at the end for
        // getRecentEpisodes.
        episodicLog.add(
            EpisodicMemoryEntry(
                id = "ep_${System.currentTimeMillis()}",
                channel = channel,
                summary = summary,
                details = details
            )
        )
    }

    fun getRecentEpisodes(limit: Int = 10): List<EpisodicMemoryEntry> {
        // Returns the newest entries, oldest first; a limit above the log size returns the whole
        // log, and a negative limit makes takeLast throw IllegalArgumentException.
        return episodicLog.takeLast(limit)
    }

    // ── Semantic Memory / Catalog Operations ──
    fun registerProduct(product: ProductInfo) {
        productCatalog[product.id] = product
    }

    fun findProductByName(nameQuery: String): ProductInfo? {
        val q = nameQuery.lowercase().trim()
        // Matches in both directions: "blue shirt size m" contains "blue shirt" and finds p1,
        // while "shirt" matches p1 or p2. An empty query matches every name and returns the first
        // product.
        return productCatalog.values.firstOrNull {
            it.name.lowercase().contains(q) || q.contains(it.name.lowercase())
        }
    }

    fun getAllProducts(): List<ProductInfo> = productCatalog.values.toList()

    fun addFact(subject: String, property: String, value: String) {
        facts.add(SemanticFact(subject, property, value))
    }

    fun getFactsFor(subject: String): List<SemanticFact> {
        return facts.filter { it.subject.equals(subject, ignoreCase = true) }
    }

    // ── Procedural Memory Operations ──
    fun registerWorkflow(workflow: ProceduralWorkflow) {
        proceduralWorkflows[workflow.id] = workflow
    }

    fun findWorkflow(query: String): ProceduralWorkflow? {
        val q = query.lowercase()
        // Matches only one way: the query must contain the trigger, so an empty triggerPattern
        // matches any query.
        return proceduralWorkflows.values.firstOrNull { q.contains(it.triggerPattern.lowercase()) }
    }

    // ── Preference Operations ──
    fun setPreference(key: String, value: String) {
        preferences[key] = value
    }

    fun getPreference(key: String, default: String = ""): String {
        // ConcurrentHashMap never holds null values, so null here only means the key is absent.
        return preferences[key] ?: default
    }
}
