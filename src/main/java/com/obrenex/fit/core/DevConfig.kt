package com.obrenex.fit.core

/**
 * Центральные dev-переключатели. Открыл → поправил → построил.
 */
object DevConfig {
    /** Главный тумблер рекламы. */
    const val ADS_MASTER = true

    /** Включает отладочные логи. */
    const val LOG = true
}
