package app.feature

/**
 * Keys of features from earlier versions of the app. They are skipped when feature keys are applied.
 */
val legacyFeatureKeys: List<String> = listOf(
    // panorama feature
    "panorama",

    "containers",

    "density",

    "feat_dammix_gost",

    "top_diameter_percentage",

    "pile_height_steps",

    "coef_truck",

    "polish_formula",

    "assortment_to_top"
)
