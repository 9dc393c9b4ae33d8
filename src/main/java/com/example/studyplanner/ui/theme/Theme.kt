/*
 * Picks a Material 3 color scheme, a shape set and a matching StudyThemeTokens value from the
 * chosen app theme and light/dark mode, then makes them available to the composable tree.
 * StudyPlannerTheme is the entry point: it works out a dark flag, picks a ColorScheme and tokens
 * pair from the private constants, provides the tokens through LocalStudyTheme and wraps the
 * content in MaterialTheme. Forest, SuJian and ZhiYu each have a single light palette, and only
 * the Default theme switches between light and dark.
 */
package com.example.studyplanner.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.dp

// ── 经典主题 Color Scheme (Light) ──────────────────────────
private val DefaultLightColors = lightColorScheme(
    primary             = Color(0xFF2D6A4F),
    onPrimary           = Color.White,
    primaryContainer    = Color(0xFFD8F3DC),
    onPrimaryContainer  = Color(0xFF143323),
    inversePrimary      = Color(0xFFB7E4C7),
    secondary           = Color(0xFF99582A),
    onSecondary         = Color.White,
    secondaryContainer  = Color(0xFFFFE0C2),
    onSecondaryContainer= Color(0xFF3E1C07),
    tertiary            = Color(0xFF395886),
    onTertiary          = Color.White,
    tertiaryContainer   = Color(0xFFD9E4F5),
    onTertiaryContainer = Color(0xFF12243B),
    background          = Color(0xFFFDFDFB),
    onBackground        = Color(0xFF1F241F),
    surface             = Color(0xFFFFFFFF),
    onSurface           = Color(0xFF1F241F),
    surfaceVariant      = Color(0xFFE8ECE6),
    onSurfaceVariant    = Color(0xFF464C45),
    surfaceTint         = Color(0xFF2D6A4F),
    inverseSurface      = Color(0xFF2F342F),
    inverseOnSurface    = Color(0xFFF1F2EE),
    error               = Color(0xFFBA1A1A),
    onError             = Color.White,
    errorContainer      = Color(0xFFFFDAD6),
    onErrorContainer    = Color(0xFF410002),
    outline             = Color(0xFF747B72),
    outlineVariant      = Color(0xFFC8CEC5),
    scrim               = Color(0xFF000000),
)

// ── 经典主题 Color Scheme (Dark) ──────────────────────────
private val DefaultDarkColors = darkColorScheme(
    primary             = Color(0xFFB7E4C7),
    onPrimary           = Color(0xFF09351F),
    primaryContainer    = Color(0xFF1B5138),
    onPrimaryContainer  = Color(0xFFD8F3DC),
    secondary           = Color(0xFFEBC199),
    onSecondary         = Color(0xFF4A250A),
    secondaryContainer  = Color(0xFF6E3A17),
    onSecondaryContainer= Color(0xFFFFE0C2),
    tertiary            = Color(0xFFB7C8E8),
    onTertiary          = Color(0xFF213653),
    tertiaryContainer   = Color(0xFF314A70),
    onTertiaryContainer = Color(0xFFD9E4F5),
    background          = Color(0xFF111511),
    onBackground        = Color(0xFFE4E8E1),
    surface             = Color(0xFF191D18),
    onSurface           = Color(0xFFE4E8E1),
    surfaceVariant      = Color(0xFF3F473F),
    onSurfaceVariant    = Color(0xFFC4CABC),
    error               = Color(0xFFFFB4AB),
    onError             = Color(0xFF690005),
    errorContainer      = Color(0xFF93000A),
    onErrorContainer    = Color(0xFFFFDAD6),
    outline             = Color(0xFF8E978B),
    outlineVariant      = Color(0xFF3F473F),
    scrim               = Color(0xFF000000),
)

// ── 清林主题 Color Scheme (Light) ──────────────────────────
private val ForestLightColors = lightColorScheme(
    primary             = Color(0xFF315E4C),
    onPrimary           = Color.White,
    primaryContainer    = Color(0xFFD9E8DA),
    onPrimaryContainer  = Color(0xFF17382C),
    secondary           = Color(0xFF8D6F4E),
    onSecondary         = Color.White,
    secondaryContainer  = Color(0xFFF1E1C8),
    onSecondaryContainer= Color(0xFF3B2B19),
    tertiary            = Color(0xFF55747A),
    onTertiary          = Color.White,
    tertiaryContainer   = Color(0xFFDCE9E8),
    onTertiaryContainer = Color(0xFF193337),
    background          = Color(0xFFEEF4EE),
    onBackground        = Color(0xFF1E2923),
    surface             = Color(0xFFFCFBF6),
    onSurface           = Color(0xFF1E2923),
    surfaceVariant      = Color(0xFFE2EAE2),
    onSurfaceVariant    = Color(0xFF526159),
    surfaceTint         = Color(0xFF315E4C),
    inverseSurface      = Color(0xFF2C3630),
    inverseOnSurface    = Color(0xFFF0F4EF),
    error               = Color(0xFFBA1A1A),
    onError             = Color.White,
    errorContainer      = Color(0xFFFFDAD6),
    onErrorContainer    = Color(0xFF410002),
    outline             = Color(0xFF7C8D82),
    outlineVariant      = Color(0xFFC9D7CC),
    scrim               = Color(0xFF000000),
)

/**
 * Tokens paired with DefaultLightColors. StudyThemeTokens takes its arguments by position, so
 * every token set here must keep the constructor's order. Some values repeat scheme colors, such
 * as 0xFFFDFDFB, which is also the scheme background, so editing the scheme may need a matching
 * edit here.
 */
private val DefaultLightTokens = StudyThemeTokens(
    Color(0xFFF0FAF2),
    Color(0xFFC7EBD1),
    Color(0xFFFFF3B0),
    Color(0xFF7A5A00),
    Color.White,
    Color.White,
    Color(0xFF1F241F),
    Color.White,
    Color(0xFFE8ECE6),
    Color.White,
    Color.White,
    false,
    Color(0xFFFDFDFB),
    Color(0xFFFDFDFB),
    RoundedCornerShape(8.dp),
    false,
    ThemeVisualStyle.Default
)

/**
 * Dark counterpart of the Default tokens. It is chosen only when appTheme is Default and darkTheme
 * resolves to true. Several entries reuse DefaultDarkColors values such as surface 0xFF191D18 and
 * background 0xFF111511.
 */
private val DefaultDarkTokens = StudyThemeTokens(
    Color(0xFF18301F),
    Color(0xFF42634B),
    Color(0xFF5A4A14),
    Color(0xFFFFE894),
    Color(0xFF191D18),
    Color(0xFF191D18),
    Color(0xFFB7E4C7),
    Color(0xFF191D18),
    Color(0xFF3F473F),
    Color(0xFF1F261F),
    Color(0xFF191D18),
    false,
    Color(0xFF111511),
    Color(0xFF111511),
    RoundedCornerShape(8.dp),
    false,
    ThemeVisualStyle.Default
)

/**
 * Forest tokens differ from both Default sets in that both Boolean positions are true. They also
 * use a 22.dp corner shape, equal to ForestShapes.large, and ThemeVisualStyle.Forest.
 */
private val ForestLightTokens = StudyThemeTokens(
    Color(0xFFF8FAF4),
    Color(0xFF8EAA96),
    Color(0xFFF0DDA9),
    Color(0xFF654D1C),
    Color(0xFFFCFBF6),
    Color(0xFFF1F5EF),
    Color(0xFF254B3B),
    Color(0xFFFCFBF6),
    Color(0xFFD4E0D6),
    Color(0xFFF3F6F0),
    Color(0xFFF8FAF5),
    true,
    Color(0xFFE4EEE7),
    Color(0xFFF7F3EA),
    RoundedCornerShape(22.dp),
    true,
    ThemeVisualStyle.Forest
)

/**
 * Passed to MaterialTheme only for AppTheme.Forest. Every other theme keeps whatever
 * MaterialTheme.shapes returns where StudyPlannerTheme is called.
 */
private val ForestShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

/**
 * SuJian palette. It is used whatever themeMode is set, because SuJian never takes the dark
 * branch.
 */
private val SuJianLightColors = lightColorScheme(
    primary = Color(0xFF5B4637),
    onPrimary = Color(0xFFFFFAF1),
    primaryContainer = Color(0xFFE7DDC9),
    onPrimaryContainer = Color(0xFF2B2118),
    secondary = Color(0xFF667761),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFDDE7D5),
    onSecondaryContainer = Color(0xFF1D2718),
    tertiary = Color(0xFF667F8A),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFD9E8EB),
    onTertiaryContainer = Color(0xFF152D35),
    background = Color(0xFFF6ECDD),
    onBackground = Color(0xFF2E2118),
    surface = Color(0xFFFFF8EC),
    onSurface = Color(0xFF2E2118),
    surfaceVariant = Color(0xFFE8DECD),
    onSurfaceVariant = Color(0xFF5B5043),
    surfaceTint = Color(0xFF5B4637),
    inverseSurface = Color(0xFF3C3128),
    inverseOnSurface = Color(0xFFF8EFE3),
    error = Color(0xFF8E5B55),
    onError = Color.White,
    errorContainer = Color(0xFFEEDBD6),
    onErrorContainer = Color(0xFF3D100C),
    outline = Color(0xFF8C806D),
    outlineVariant = Color(0xFFD6CCB8),
    scrim = Color(0xFF000000)
)

/**
 * SuJian tokens, with the first Boolean false, the second true and an 18.dp corner shape.
 */
private val SuJianLightTokens = StudyThemeTokens(
    Color(0xFFF3EDDD),
    Color(0xFFB9AA8E),
    Color(0xFFE4CA7A),
    Color(0xFF6A4318),
    Color(0xFFFFF8EC),
    Color(0xFFF5E9D8),
    Color(0xFF553B2A),
    Color(0xFFFFF8EC),
    Color(0xFFD8CDB8),
    Color(0xFFFBF0DE),
    Color(0xFFFFF4E3),
    false,
    Color(0xFFF2E4CE),
    Color(0xFFFFF8EC),
    RoundedCornerShape(18.dp),
    true,
    ThemeVisualStyle.SuJian
)

/**
 * ZhiYu palette. Like Forest and SuJian it is light only, so themeMode has no effect on it.
 */
private val ZhiYuLightColors = lightColorScheme(
    primary = Color(0xFF64775B),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD8E3D3),
    onPrimaryContainer = Color(0xFF263520),
    secondary = Color(0xFF7E6A34),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE7D29A),
    onSecondaryContainer = Color(0xFF2D230A),
    tertiary = Color(0xFF5D7883),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFD2E4EA),
    onTertiaryContainer = Color(0xFF132E36),
    background = Color(0xFFF0E8DA),
    onBackground = Color(0xFF3E2A1F),
    surface = Color(0xFFF8F0E5),
    onSurface = Color(0xFF3E2A1F),
    surfaceVariant = Color(0xFFE8DED0),
    onSurfaceVariant = Color(0xFF74665A),
    surfaceTint = Color(0xFF64775B),
    inverseSurface = Color(0xFF44372C),
    inverseOnSurface = Color(0xFFF8F0E5),
    error = Color(0xFF8A4D49),
    onError = Color.White,
    errorContainer = Color(0xFFE6C9C4),
    onErrorContainer = Color(0xFF35100E),
    outline = Color(0xFF958879),
    outlineVariant = Color(0xFFD7CABA),
    scrim = Color(0xFF000000)
)

/**
 * ZhiYu tokens, with the largest corner radius of any token set here (28.dp), the first Boolean
 * false and the second true.
 */
private val ZhiYuLightTokens = StudyThemeTokens(
    Color(0xFFF8F0E5),
    Color(0xFFB6A993),
    Color(0xFFE7D29A),
    Color(0xFF6B5522),
    Color(0xFFF8F0E5),
    Color(0xFFF0E8DA),
    Color(0xFF3E2A1F),
    Color(0xFFF8F0E5),
    Color(0xFFE5D9C8),
    Color(0xFFEFE5D6),
    Color(0xFFF2E9D9),
    false,
    Color(0xFFF0E8DA),
    Color(0xFFF7EFE3),
    RoundedCornerShape(28.dp),
    true,
    ThemeVisualStyle.ZhiYu
)

/**
 * A static local, so when the provided tokens change, the whole provided subtree recomposes, not
 * just the readers. Reading it with no StudyPlannerTheme above gives DefaultLightTokens.
 */
val LocalStudyTheme = staticCompositionLocalOf { DefaultLightTokens }

/**
 * Sets up the theme for content. themeMode matters only when appTheme is Default, and with the
 * defaults the result follows the device's dark setting.
 */
@Composable
fun StudyPlannerTheme(
    appTheme: AppTheme = AppTheme.Default,
    themeMode: ThemeMode = ThemeMode.System,
    content: @Composable () -> Unit
) {
    // In inspection mode (for example, Compose previews) the system dark setting is not queried
    // and counts as light, so previews render dark only when themeMode is Dark.
    val isInspection = LocalInspectionMode.current
    val systemDark = if (isInspection) false else isSystemInDarkTheme()
    // Only the default theme has a dark variant
    val darkTheme = appTheme == AppTheme.Default && when (themeMode) {
        // Example: with appTheme Forest and themeMode Dark, the && short-circuits and darkTheme is
        // false. With Default and System on a dark device, it is true.
        ThemeMode.System -> systemDark
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }

    // The named themes are matched before darkTheme. Any appTheme that is not Forest, SuJian or
    // ZhiYu falls through to the Default light or dark scheme. Example: Default with themeMode
    // Dark gives DefaultDarkColors.
    val colorScheme = when {
        appTheme == AppTheme.Forest -> ForestLightColors
        appTheme == AppTheme.SuJian -> SuJianLightColors
        appTheme == AppTheme.ZhiYu -> ZhiYuLightColors
        darkTheme -> DefaultDarkColors
        else -> DefaultLightColors
    }
    // This must mirror the colorScheme branches so the tokens always come from the same theme as
    // the colors. A new theme needs an entry in both when blocks.
    val tokens = when {
        appTheme == AppTheme.Forest -> ForestLightTokens
        appTheme == AppTheme.SuJian -> SuJianLightTokens
        appTheme == AppTheme.ZhiYu -> ZhiYuLightTokens
        darkTheme -> DefaultDarkTokens
        else -> DefaultLightTokens
    }

    // The tokens are provided outside MaterialTheme, so content can read both LocalStudyTheme and
    // MaterialTheme.colorScheme.
    CompositionLocalProvider(LocalStudyTheme provides tokens) {
        // Shapes come from ForestShapes for Forest. For other themes, MaterialTheme.shapes is read
        // here, before this MaterialTheme applies, so it returns whatever an enclosing theme
        // provides.
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = if (appTheme == AppTheme.Forest) ForestShapes else MaterialTheme.shapes,
            content = content
        )
    }
}
