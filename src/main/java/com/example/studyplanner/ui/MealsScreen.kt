/*
 * Shows a day's meal log and a dialog for adding or editing one entry, with meal photos loaded off
 * the main thread. MealsScreen reads everything from MealsUiState and sends each user action back
 * through its callbacks. It lays out a header and a date strip, then either an empty state or one
 * MealEntryCard per entry. Cards and the dialog both draw photos through MealImage, which starts
 * from MealImageMemoryCache and otherwise waits for decodeMealImage to downsample the file on the
 * IO dispatcher and cache the result. MealEntryDialog keeps its field values until save and only
 * hands them to onSave; it does not store them itself.
 */
package com.example.studyplanner.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.studyplanner.data.model.MealEntryEntity
import com.example.studyplanner.data.model.MealType
import com.example.studyplanner.ui.theme.LocalStudyTheme
import com.example.studyplanner.viewmodel.MealsUiState
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 饮食页面：日期选择与当天的各条饮食记录。 */
@Composable
fun MealsScreen(
    state: MealsUiState,
    contentPadding: PaddingValues,
    onAddMeal: () -> Unit,
    onPreviousDate: () -> Unit,
    onNextDate: () -> Unit,
    onToday: () -> Unit,
    onSelectDate: (LocalDate) -> Unit,
    onEditMeal: (MealEntryEntity) -> Unit,
    onDeleteMeal: (MealEntryEntity) -> Unit,
) {
    val theme = LocalStudyTheme.current
    // Per-date meal counts from the state go unchanged to the date section.
    val dateCounts = state.mealCountsByDate

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            ScreenHeader(
                title = "今天你吃饭了吗",
                subtitle = state.selectedMealDate.format(DateFormatter),
                actionLabel = "记录",
                onAction = onAddMeal,
            )
        }

        item {
            ThemedPlanDateSection(
                selectedDate = state.selectedMealDate,
                today = state.today,
                countsByDate = dateCounts,
                onPrevious = onPreviousDate,
                onNext = onNextDate,
                onToday = onToday,
                onSelectDate = onSelectDate,
            )
        }

        // With no entries for the date, a single EmptyState is shown, and its action reuses
        // onAddMeal; it is styled as the primary action except in the forest theme.
        if (state.mealEntries.isEmpty()) {
            item {
                EmptyState(
                    title = "这一天还没有饮食记录",
                    subtitle = "可以写下吃了什么，也可以顺手加一张照片。",
                    actionLabel = "记录",
                    onAction = onAddMeal,
                    primaryAction = !theme.isForest,
                )
            }
        } else {
            // Keying by id keeps each card's remembered state attached to its entry when entries
            // are added, removed or reordered; LazyColumn throws if two entries share an id.
            items(state.mealEntries, key = { it.id }) {
                MealEntryCard(
                    entry = it,
                    onEdit = { onEditMeal(it) },
                    onDelete = { onDeleteMeal(it) },
                )
            }
        }
    }
}

@Composable
/** 单条饮食记录卡片；未填写就餐时间时显示创建时间。
 *
 * @param entry 要展示的饮食记录。 */
fun MealEntryCard(
    entry: MealEntryEntity,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val theme = LocalStudyTheme.current
    // createdAt is epoch milliseconds, shown as a time of day in the device's default zone;
    // remember skips reformatting until createdAt changes.
    val createdTime = remember(entry.createdAt) {
        Instant.ofEpochMilli(entry.createdAt)
            .atZone(ZoneId.systemDefault())
            .format(TimeFormatter)
    }
    ThemedCardSurface(
        modifier = Modifier.fillMaxWidth(),
        dimContent = !theme.isForest,
    ) {
        Column(
            modifier = Modifier.padding(
                start = 16.dp,
                end = 16.dp,
                top = 16.dp,
                bottom = if (theme.isSuJian) 18.dp else 16.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(if (theme.isSuJian) 12.dp else 10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Weight 1 gives the text column all leftover width, so the edit and delete
                // buttons stay at the right edge.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(entry.mealType.displayName(), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    // A blank eatenAt (empty or only spaces) falls back to the creation time, so a
                    // card always shows some time.
                    Text(
                        entry.eatenAt.ifBlank { createdTime },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    TaskActionIconButton(
                        icon = Icons.Outlined.Edit,
                        contentDescription = "编辑饮食记录",
                        onClick = onEdit,
                    )
                    TaskActionIconButton(
                        icon = Icons.Outlined.Delete,
                        contentDescription = "删除饮食记录",
                        onClick = onDelete,
                    )
                }
            }
            // A blank note adds no row, so cards with only a photo have no empty gap.
            if (entry.note.isNotBlank()) {
                Text(entry.note, style = MaterialTheme.typography.bodyLarge)
            }
            // The card photo is only laid out when imageUri is non-null, at full width and 190 dp
            // tall.
            entry.imageUri?.let { MealImage(it, Modifier.fillMaxWidth().height(190.dp)) }
        }
    }
}

@Composable
/** 显示饮食图片；优先使用内存缓存，未加载时显示占位。 */
fun MealImage(imageUri: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The initial value comes straight from the memory cache, so a cached photo appears on the
    // first frame. produceState restarts its producer whenever imageUri changes.
    val image by produceState<ImageBitmap?>(
        initialValue = MealImageMemoryCache.get(imageUri),
        imageUri,
    ) {
        // decodeMealImage returns the cached bitmap at once on a hit; on failure it returns null,
        // which keeps the placeholder showing.
        value = decodeMealImage(context, imageUri)
    }

    val bitmap = image
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = "饮食图片",
            modifier = modifier.clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop,
        )
    } else {
        // The placeholder uses the same modifier and corner shape as the image, so the layout does
        // not jump when the bitmap arrives.
        Surface(
            modifier = modifier,
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            ImagePlaceholderContent()
        }
    }
}

@Composable
/** 新增或编辑饮食记录的对话框，可额外填写就餐具体时间。
 *
 * @param entry 要编辑的饮食记录，新增时为 null。 */
fun MealEntryDialog(
    entry: MealEntryEntity?,
    entryDate: LocalDate,
    onDismiss: () -> Unit,
    onSave: (note: String, imageUri: String?, mealType: MealType, eatenAt: String) -> Unit,
) {
    val context = LocalContext.current
    // Saved field state is keyed by the entry id when editing and by the date string when adding.
    // Opening a different entry or date therefore starts with fresh fields, while reopening the
    // same one restores them after recreation.
    val dialogCacheId = entry?.id?.toString() ?: entryDate.toString()

    var note by rememberSaveable(dialogCacheId) { mutableStateOf(entry?.note ?: "") }
    var imageUri by rememberSaveable(dialogCacheId) { mutableStateOf(entry?.imageUri) }
    // The meal type is held as its enum name and turned back with valueOf on save. The names only
    // ever come from MealType entries, so valueOf finds a match.
    var mealType by rememberSaveable(dialogCacheId) {
        mutableStateOf((entry?.mealType ?: MealType.Other).name)
    }
    var eatenAt by rememberSaveable(dialogCacheId) {
        // If the entry has no stored time, or this is a new entry, the field is prefilled with the
        // current local time formatted by TimeFormatter.
        mutableStateOf(entry?.eatenAt?.takeIf { it.isNotBlank() } ?: LocalTime.now().format(TimeFormatter))
    }
    // Saving needs a non-blank note or a chosen image; the time text does not affect it.
    val canSave = note.isNotBlank() || imageUri != null

    // OpenDocument gives a content URI, or null when the user backs out without picking, and null
    // leaves the current image unchanged.
    val imagePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            // A persistable read grant lets the stored URI be reopened after the app restarts. The
            // provider throws if it offers no such grant, and runCatching ignores that so the URI
            // is still kept.
            runCatching {
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            imageUri = uri.toString()
        }
    }

    val dialogContainerColor = LocalStudyTheme.current.dialogContainerColor

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = dialogContainerColor,
        confirmButton = {
            ThemedTextButton(onClick = { onSave(note, imageUri, MealType.valueOf(mealType), eatenAt) }, enabled = canSave) {
                saveButtonLabel()
            }
        },
        dismissButton = { ThemedTextButton(onClick = onDismiss) { dismissButtonLabel() } },
        title = { Text(if (entry == null) "记录饮食" else "编辑饮食记录") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                Text(
                    entryDate.format(DateFormatter),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // One chip per MealType constant in declaration order; a chip is selected when
                    // its name matches the held name.
                    MealType.entries.forEach { type ->
                        ThemedFilterChip(
                            selected = mealType == type.name,
                            onClick = { mealType = type.name },
                            label = { Text(type.displayName()) },
                        )
                    }
                }
                OutlinedTextField(
                    value = eatenAt,
                    onValueChange = { eatenAt = it.filter { c -> c.isDigit() || c == ':' }.take(5) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { eatenAtLabel() },
                    placeholder = { eatenAtPlaceholder() },
                )
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    modifier = Modifier.fillMaxWidth().height(120.dp),
                    singleLine = false,
                    maxLines = 5,
                    label = { noteLabel() },
                    placeholder = { notePlaceholder() },
                )
                // The picker is limited to image MIME types.
                ThemedOutlinedButton(
                    onClick = { imagePicker.launch(arrayOf("image/*")) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(Icons.Outlined.PhotoLibrary, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text(if (imageUri == null) "选择图片" else "更换图片")
                }
                // The preview goes through the same loader and cache as the cards, at 150 dp tall.
                imageUri?.let { MealImage(it, Modifier.fillMaxWidth().height(150.dp)) }
                if (imageUri != null) {
                    // Clearing only resets the dialog's own state. If the note is also blank, the
                    // save button becomes disabled.
                    ThemedTextButton(onClick = { imageUri = null }, modifier = Modifier.align(Alignment.Start)) {
                        clearImageLabel()
                    }
                }
            }
        },
    )
}

/**
 * Upper bound in pixels that each side of a decoded photo is sampled down toward.
 */
private const val MealImageMaxDecodeSize = 1024

/** 计算使宽高都不超过 maxSize 的 2 的幂采样率。 */
private fun calculateImageSampleSize(width: Int, height: Int, maxSize: Int): Int {
    // Doubling keeps the rate a power of two, which BitmapFactory uses for inSampleSize. For
    // 4000x3000 with a limit of 1024, the rate goes 1, 2, 4: at 4 the sides are 1000 and 750, so 4
    // is returned. Zero or negative sides never enter the loop and return 1.
    var sample = 1
    while (width / sample > maxSize || height / sample > maxSize) {
        sample *= 2
    }
    return sample
}

/** 在 IO 线程按采样率解码图片并写入内存缓存，失败时返回 null。 */
private suspend fun decodeMealImage(
    context: Context,
    imageUri: String,
): ImageBitmap? = withContext(Dispatchers.IO) {
    // A cache hit skips both stream reads.
    MealImageMemoryCache.get(imageUri)?.let { return@withContext it }
    // Any failure, such as a missing file or a lost permission, ends as null instead of an
    // exception.
    runCatching {
        val uri = Uri.parse(imageUri)
        // This first pass reads only the header into outWidth and outHeight and allocates no
        // pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // If the stream cannot be opened, the bounds keep no size, so the sample rate stays 1.
        context.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }
        // The first stream has already been read, so a second stream is opened for the real
        // decode.
        val options = BitmapFactory.Options().apply {
            inSampleSize = calculateImageSampleSize(bounds.outWidth, bounds.outHeight, MealImageMaxDecodeSize)
            // ARGB_8888 uses four bytes per pixel, so a 1000x750 result takes about 3 MB.
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // Only a successful decode is stored in the cache; a null stream or a failed decode
        // returns null and caches nothing.
        context.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, options)?.asImageBitmap()
        }?.also { MealImageMemoryCache.put(imageUri, it) }
    }.getOrNull()
}

/**
 * The when has no else, so adding a MealType constant without a label here stops the build.
 */
private fun MealType.displayName(): String = when (this) {
    MealType.Breakfast -> "早餐"
    MealType.Lunch -> "午餐"
    MealType.Dinner -> "晚餐"
    MealType.Snack -> "加餐"
    MealType.Other -> "其他"
}
