/*
 * Builds a music-taste profile screen. It runs the track list through TasteAnalyticsEngine.analyze
 * and shows the resulting persona in two parts: a fixed header row, and a scrolling column with
 * the persona card, listening-time stats, a six-axis radar chart and per-dimension score rows. The
 * persona is the shared state: the share button hands it to onOpenShareCard, and its dimensions
 * feed both the radar and the detail rows. Listening stats come separately from
 * rememberListeningStats, using services from LocalMusicFeatures, and appear only once loaded with
 * a positive total. TasteRadarChart animates each 0–100 score into a 0..1 radius fraction and
 * paints grid, axes, value polygon and vertex dots on a Canvas.
 */
package com.velvonor.player.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.motionDuration
import com.velvonor.player.model.TasteAnalyticsEngine
import com.velvonor.player.model.TasteDimensions
import com.velvonor.player.model.TastePersona
import com.velvonor.player.model.Track
import com.velvonor.player.platform.ResonanceBackHandler

import kotlin.math.cos
import kotlin.math.sin

/**
 * 音乐品味画像界面
 * 包含听歌时长面板、六维雷达图谱、分享入口与维度分析。
 */
@Composable
fun TasteRadarScreen(
    tracks: List<Track>,
    onBack: () -> Unit,
    onOpenShareCard: (TastePersona) -> Unit,
    compact: Boolean = false
) {
    // Always enabled, so system back runs the same onBack callback as the arrow button.
    ResonanceBackHandler(enabled = true, onBack = onBack)

    // Keyed on tracks, so the analysis reruns only when the list changes by equality, not on every
    // recomposition such as a scroll.
    val persona = androidx.compose.runtime.remember(tracks) {
        TasteAnalyticsEngine.analyze(tracks)
    }

    val scrollState = rememberScrollState()
    // The same padding is applied to both the header and the scrolling body, so their edges line
    // up; compact drops it from 40dp to 20dp.
    val pagePadding = if (compact) 20.dp else 40.dp

    // The header row sits outside the scrolling column, so it stays pinned while the content below
    // scrolls.
    Column(modifier = Modifier.fillMaxSize().background(Color.Transparent)) {
        // 顶部导航栏
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = pagePadding, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = ResonanceColors.textPrimary)
            }
            Spacer(Modifier.width(8.dp))
            Text(
                text = "音乐品味画像",
                color = ResonanceColors.textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            // A weighted spacer takes all remaining width, pushing the share button to the right
            // edge of the header.
            Spacer(Modifier.weight(1f))
            // 生成精美分享画像卡片按钮
            val openShareCard = { onOpenShareCard(persona) }
            // The click lambda captures the persona remembered above, so the share card receives
            // exactly the analysis shown on this screen.
            Button(
                onClick = openShareCard,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ResonanceColors.primary,
                    contentColor = ResonanceColors.canvas
                ),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
            ) {
                Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("分享画像")
            }
        }

        // verticalScroll comes before padding, so the padding belongs to the scrollable content
        // and scrolls with it.
        Column(
            modifier = Modifier.fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = pagePadding, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 顶部品味身份标签卡片
            Card(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = ResonanceColors.glassLight)
            ) {
                Column(modifier = Modifier.padding(24.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Surface(
                            modifier = Modifier.size(36.dp),
                            shape = androidx.compose.foundation.shape.CircleShape,
                            color = ResonanceColors.primary.copy(alpha = 0.2f)
                        ) {
                            Icon(Icons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.padding(8.dp), tint = ResonanceColors.primary)
                        }
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(persona.title, color = ResonanceColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            Text(persona.subtitle, color = ResonanceColors.muted, fontSize = 13.sp)
                        }
                    }
                    Spacer(Modifier.height(16.dp))

                    // ═══════════════ 听歌时长与今日收听数据面板 ═══════════════
                    val musicFeatures = LocalMusicFeatures.current
                    // When no LocalMusicFeatures value is provided, null is passed as services;
                    // how that case is handled is decided by rememberListeningStats.
                    val statsSnapshot = rememberListeningStats(musicFeatures?.services)
                    // Stats stay null until the snapshot reports loaded, so the panel below never
                    // shows partly loaded numbers.
                    val stats = if (statsSnapshot.loaded) statsSnapshot.stats else null
                    val listenMsg = statsSnapshot.error
                    // The error text itself is not shown; any non-null error produces one fixed
                    // notice. The stats panel can still appear beside it if loaded stats exist.
                    if (listenMsg != null) {
                        Text("听歌记录暂不可用，原有记录已保留", color = MaterialTheme.colorScheme.error)
                    }

                    // A zero total hides the whole panel, so a user with no recorded listening
                    // sees no empty duration row.
                    if (stats != null && stats.totalSeconds > 0L) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(ResonanceColors.canvasElevated.copy(alpha = 0.6f))
                                .border(1.dp, ResonanceColors.divider.copy(alpha = 0.4f), RoundedCornerShape(14.dp))
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column {
                                Text("🎧 累计听歌时长", color = ResonanceColors.muted, fontSize = 12.sp)
                                Text(
                                    stats.formattedTotalDuration,
                                    color = ResonanceColors.primary,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            // Computed once when first composed and reused on recomposition. It is
                            // a yyyy-MM-dd string in the default locale and time zone, used as the
                            // key for both today lookups below.
                            val todayKey = androidx.compose.runtime.remember {
                                java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())
                            }
                            val todaySecs = stats.getTodaySeconds(todayKey)
                            // With nothing played today, the right-hand column is omitted and only
                            // the total remains in the row.
                            if (todaySecs > 0L) {
                                Column(horizontalAlignment = Alignment.End) {
                                    Text("今日收听", color = ResonanceColors.muted, fontSize = 12.sp)
                                    Text(
                                        stats.getTodayFormatted(todayKey),
                                        color = ResonanceColors.textPrimary,
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(14.dp))
                    }

                    Text(persona.summary, color = ResonanceColors.muted, fontSize = 14.sp, lineHeight = 22.sp)
                    Spacer(Modifier.height(16.dp))

                    // 核心分析字段
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        InfoPill("分析歌曲", "${persona.totalTracksAnalyzed} 首")
                        InfoPill("主导氛围", persona.dominantVibe)
                        // first() would throw on an empty list, so the third pill is shown only
                        // when at least one artist exists.
                        if (persona.topArtists.isNotEmpty()) {
                            InfoPill("偏好歌手", persona.topArtists.first())
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // 雷达图谱展示区
            Text(
                text = "六维听觉品味雷达",
                modifier = Modifier.fillMaxWidth(),
                color = ResonanceColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            // A fixed 300dp height minus 16dp padding per side leaves 268dp inside, enough for the
            // centred 260dp chart.
            Box(
                modifier = Modifier.fillMaxWidth().height(300.dp)
                    .background(ResonanceColors.raised, RoundedCornerShape(20.dp))
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                // 绘制 6 轴雷达图
                TasteRadarChart(
                    dimensions = persona.dimensions,
                    modifier = Modifier.size(260.dp)
                )
            }

            Spacer(Modifier.height(16.dp))

            // 维度详情统计指标
            Card(
                modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = ResonanceColors.glassLight)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("维度细则", color = ResonanceColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    
                    // These rows follow the same dimension order as the radar axes, indices 0 to
                    // 5, so each row matches the axis drawn at that position.
                    DimensionRow("流行敏锐度", persona.dimensions.popVibrancy, "捕捉当代流行与高频律动的敏感程度")
                    DimensionRow("复古情怀", persona.dimensions.retroNostalgia, "对岁月原声、经典金曲与叙事沉淀的眷恋")
                    DimensionRow("小众探索度", persona.dimensions.indieExploration, "突破主流旋律、挖掘独立与纯音原声的意愿")
                    DimensionRow("情绪共鸣度", persona.dimensions.emotionalResonance, "细腻慢歌、深情文字与内心独白的共鸣强度")
                    DimensionRow("节奏活力感", persona.dimensions.rhythmicEnergy, "充满动感节拍、能量涌动与高速律动的偏好")
                    DimensionRow("流派多样性", persona.dimensions.genreDiversity, "横跨多种曲风与不同风格歌手的杂食广度")
                }
            }
        }
    }
}

/**
 * Small label-over-value pair used in the persona card's summary row.
 */
@Composable
private fun InfoPill(label: String, value: String) {
    Column {
        Text(label, color = ResonanceColors.dim, fontSize = 11.sp)
        Text(value, color = ResonanceColors.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Shows a score expected in 0..100 as text, as a bar and with a description; for example, 73
 * renders as "73 / 100" and a bar filled to 0.73.
 */
@Composable
private fun DimensionRow(label: String, score: Int, desc: String) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(label, color = ResonanceColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Text("$score / 100", color = ResonanceColors.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(4.dp))
        // The lambda form of progress is used; remember(score) keeps the same lambda until the
        // score changes.
        val progress = androidx.compose.runtime.remember(score) { { score / 100f } }
        LinearProgressIndicator(
            progress = progress,
            modifier = Modifier.fillMaxWidth().height(6.dp),
            color = ResonanceColors.primary,
            trackColor = ResonanceColors.divider
        )
        Text(desc, color = ResonanceColors.dim, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
    }
}

/**
 * Draws a six-axis radar from TasteDimensions. Each axis length is the score divided by 100, and
 * changes animate over a tween.
 */
@Composable
fun TasteRadarChart(
    dimensions: TasteDimensions,
    modifier: Modifier = Modifier,
    fillColor: Color = ResonanceColors.primary.copy(alpha = 0.35f),
    lineColor: Color = ResonanceColors.primary,
    gridColor: Color = ResonanceColors.divider
) {
    // The six indices of this list drive the animation list below, one animated value per axis.
    val labels = listOf("流行敏锐", "复古情怀", "小众探索", "情绪共鸣", "节奏活力", "流派多样")
    
    // 动画驱动
    val animatedValues = labels.indices.map { i ->
        animateFloatAsState(
            targetValue = when (i) {
                // Dividing by 100 maps a 0–100 score to a fraction of the radius; 50 places that
                // vertex halfway out. animateFloatAsState starts at its first target, so only
                // later score changes animate, with the duration coming from motionDuration(280).
                0 -> dimensions.popVibrancy / 100f
                1 -> dimensions.retroNostalgia / 100f
                2 -> dimensions.indieExploration / 100f
                3 -> dimensions.emotionalResonance / 100f
                4 -> dimensions.rhythmicEnergy / 100f
                5 -> dimensions.genreDiversity / 100f
                else -> 0f
            },
            animationSpec = tween(durationMillis = motionDuration(280))
        )
    }

    // Captured as a plain value so the draw lambda can use it and the remember key below includes
    // it.
    val pointBgColor = ResonanceColors.raised
    
    // animateFloatAsState returns the same State objects across recompositions, so the list
    // compares equal and this lambda is reused. Reading .value inside the draw phase then triggers
    // only redraws on each animation frame.
    val drawChart = androidx.compose.runtime.remember<DrawScope.() -> Unit>(gridColor, animatedValues, fillColor, lineColor, pointBgColor) {
        {
        val w = size.width
        val h = size.height
        val cx = w / 2f
        val cy = h / 2f
        // 72% of half the shorter side; on the 260dp chart that gives 130 × 0.72 = 93.6dp, leaving
        // margin for the 5dp vertex dots.
        val radius = size.minDimension / 2f * 0.72f
        
        val count = 6
        // 2π/6 puts axes 60° apart. Starting at −90° places axis 0 straight up because screen y
        // grows downward, so later axes step clockwise.
        val angleStep = (Math.PI * 2 / count).toFloat()
        val startAngle = -(Math.PI / 2).toFloat()

        // 绘制网格
        for (level in 1..5) {
            // Five concentric hexagons at 20%, 40%, 60%, 80% and 100% of the radius, one ring per
            // 20 score points.
            val r = radius * (level / 5f)
            val path = androidx.compose.ui.graphics.Path()
            for (i in 0 until count) {
                val angle = startAngle + i * angleStep
                val x = cx + r * cos(angle)
                val y = cy + r * sin(angle)
                // The first vertex starts the path and the others extend it; close() then draws
                // the sixth edge back to the start.
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            path.close()
            drawPath(
                path = path,
                color = gridColor,
                style = Stroke(width = 1.dp.toPx())
            )
        }

        // 绘制坐标轴线
        for (i in 0 until count) {
            // Each spoke runs from the centre to the outer ring's vertex on the same angle as the
            // grid.
            val angle = startAngle + i * angleStep
            val x = cx + radius * cos(angle)
            val y = cy + radius * sin(angle)
            drawLine(
                color = gridColor,
                start = Offset(cx, cy),
                end = Offset(x, y),
                strokeWidth = 1.dp.toPx()
            )
        }

        // 绘制数值多边形
        val valuePath = androidx.compose.ui.graphics.Path()
        for (i in 0 until count) {
            val angle = startAngle + i * angleStep
            // Worked example: axis 1 with score 50 gives angle −90° + 60° = −30° and r = 0.5 ×
            // radius. The vertex lands at x = cx + 0.866r, y = cy − 0.5r. A score of 0 collapses
            // the vertex onto the centre.
            val r = radius * animatedValues[i].value
            val x = cx + r * cos(angle)
            val y = cy + r * sin(angle)
            
            if (i == 0) {
                valuePath.moveTo(x, y)
            } else {
                valuePath.lineTo(x, y)
            }
        }
        valuePath.close()

        // The fill is drawn before the stroke, so the outline sits on top of the translucent area.
        drawPath(valuePath, color = fillColor)
        drawPath(valuePath, color = lineColor, style = Stroke(width = 2.5f.dp.toPx()))

        // 绘制顶点高亮标记点
        for (i in 0 until count) {
            val angle = startAngle + i * angleStep
            val r = radius * animatedValues[i].value
            val x = cx + r * cos(angle)
            val y = cy + r * sin(angle)
            // A 5dp disc in the background colour under a 3dp disc in the line colour leaves a 2dp
            // ring that separates each dot from the grid lines.
            drawCircle(
                color = pointBgColor,
                radius = 5.dp.toPx(),
                center = Offset(x, y)
            )
            drawCircle(
                color = lineColor,
                radius = 3.dp.toPx(),
                center = Offset(x, y)
            )
        }

        }
    }

    // The remembered lambda is the Canvas draw block, so animation ticks redraw without
    // recomposing this function.
    Canvas(modifier = modifier, onDraw = drawChart)
}
