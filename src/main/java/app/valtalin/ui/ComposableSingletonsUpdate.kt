/*
 * Holds four composable lambdas as fields of a singleton object, so each is built once, on first
 * access, and then shared by every use. The first three take a RowScope receiver, and the last
 * takes none.
 */
package app.valtalin.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Static composable lambdas used by the update UI.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$UpdateKt` {
    /**
     * Each lambda is given a fixed integer key and tracking set to false. The cast only narrows
     * the returned lambda to its RowScope signature.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(389230388, false, `ComposableSingletons$UpdateKt$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1677119051, false, `ComposableSingletons$UpdateKt$2`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-153058747, false, `ComposableSingletons$UpdateKt$3`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Unlike the others, this lambda has no RowScope receiver and takes only the Composer and an
     * Int.
     */
    internal val lambda_4: Function2<Composer, Int, Unit> =
        composableLambdaInstance(934418907, false, `ComposableSingletons$UpdateKt$4`.INSTANCE) as Function2<Composer, Int, Unit>
}
