/*
 * Shows a modal bottom sheet with two tabs of Portuguese legal text: terms of service and privacy.
 * Each tab is a lazy list of icon-headed sections and tinted cards. The caller picks the opening
 * tab and supplies one dismiss callback. The sheet keeps the current tab in saveable state and
 * rebuilds the list from it whenever the tab changes. Every slot content, list item and card body
 * is a top-level composable lambda, so Compose receives the same instances on each recomposition.
 * Sections are drawn by LegalSectionItem, and cards by LegalCard with a background color chosen by
 * a small wrapper.
 */
package com.pelnolio.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Copyright
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Update
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─────────────────────────────────────────────────────────────────────────────
//  Cached lambdas and widgets
// ─────────────────────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
private val dragHandleLambda  = @Composable { BottomSheetDefaults.DragHandle() }
/**
 * The string is the icon's content description, so accessibility services announce the close
 * button by it.
 */
private val closeIconLambda   = @Composable {
    Icon(Icons.Default.Close, "Fechar")
}
/**
 * Typed with a RowScope receiver so it fits the content slot of Button directly.
 */
private val acceptButtonTextLambda: @Composable RowScope.() -> Unit = {
    Text("Compreendi e Aceito", fontWeight = FontWeight.SemiBold)
}

/**
 * The LazyItemScope receiver lets this and the following section lambdas be passed straight to
 * item(content = ...) in the list below.
 */
private val disclaimerNoticeLambda: @Composable LazyItemScope.() -> Unit = {
    LegalDisclaimerNotice()
}

/**
 * The section number is part of the title string, so the numbering only reads correctly while this
 * item keeps its place in the TERMS branch of the list.
 */
private val section1AcceptanceLambda: @Composable LazyItemScope.() -> Unit = {
    LegalSectionItem(
        Icons.Default.CheckCircle,
        "1. Aceitação dos Termos",
        "Ao descarregar, instalar e utilizar a aplicação Tracking Comboios, desenvolvida pela Aurora Dev, o utilizador concorda expressamente em ficar vinculado pelos presentes Termos de Serviço. Caso não concorde com alguma disposição, não deverá utilizar a aplicação."
    )
}

/**
 * The "\n\n" in the body makes Text render a blank line, so this section shows as two paragraphs.
 */
private val section2DisclaimerLambda: @Composable LazyItemScope.() -> Unit = {
    LegalSectionItem(
        Icons.Default.Warning,
        "2. Isenção de Vínculo Oficial (Disclaimer)",
        "A Tracking Comboios é um projeto tecnológico de software independente desenvolvido pela Aurora Dev. A aplicação e a Aurora Dev NÃO têm qualquer ligação institucional, parceria oficial, patrocínio ou representação formal perante a CP - Comboios de Portugal, E.P.E., a Fertagus - Transportes Ferroviários, S.A., ou a Infraestruturas de Portugal, S.A. (IP).\n\nTodas as marcas registadas, logótipos e denominações comerciais pertencem aos respetivos proprietários e são utilizados apenas para efeitos de contextualização e identificação dos serviços ferroviários."
    )
}

private val section3IndicativeLambda: @Composable LazyItemScope.() -> Unit = {
    LegalSectionItem(
        Icons.Default.Info,
        "3. Caráter Indicativo da Informação em Tempo Real",
        "Os dados sobre horários, linhas, partidas, chegadas, plataformas e estimativas de atraso são agregados em tempo real a partir de feeds e sistemas públicos de informação de passageiros.\n\nDevido à natureza dinâmica do tráfego ferroviário (avarias, contingências meteorológicas, greves, atrasos em cadeia ou falhas de telemetria das fontes), as estimativas apresentadas possuem cariz estritamente informativo e indicativo. A Aurora Dev não garante a infalibilidade ou disponibilidade ininterrupta dos dados fornecidos pelas operadoras."
    )
}

/**
 * The body is split into two paragraphs by "\n\n", like sections 2 and 3.
 */
private val section4LiabilityLambda: @Composable LazyItemScope.() -> Unit = {
    LegalSectionItem(
        Icons.Default.Gavel,
        "4. Limitação e Exclusão de Responsabilidade",
        "O passageiro é o único responsável pelo planeamento da sua viagem e pela confirmação atempada dos horários através dos canais oficiais das operadoras e da sinalética/painéis das estações.\n\nA Aurora Dev rejeita expressamente qualquer responsabilidade civil ou financeira por comboios perdidos, ligações falhadas, atrasos em compromissos profissionais ou pessoais, danos materiais ou imateriais, diretos ou indiretos, decorrentes do uso da aplicação ou de eventuais incorreções temporárias nos dados."
    )
}

/**
 * The body is a single paragraph without line breaks, so it wraps only to the sheet width.
 */
private val section5CopyrightLambda: @Composable LazyItemScope.() -> Unit = {
    LegalSectionItem(
        Icons.Default.Copyright,
        "5. Direitos de Autor e Propriedade Intelectual",
        "A estrutura da aplicação, código-fonte, arquitetura de componentes, grafismos e a marca Aurora Dev constituem propriedade intelectual exclusiva da Aurora Dev. É concedida uma licença limitada, não exclusiva e revogável para utilização pessoal e não comercial. É estritamente proibida a engenharia reversa, descompilação ou redistribuição comercial não autorizada."
    )
}

private val section6UpdatesLambda: @Composable LazyItemScope.() -> Unit = {
    LegalSectionItem(
        Icons.Default.Update,
        "6. Atualizações e Alterações",
        "A Aurora Dev reserva-se o direito de rever, atualizar e adaptar estes Termos de Serviço a qualquer momento, refletindo melhorias da aplicação ou alterações legais. A utilização continuada da aplicação após tais modificações constitui aceitação dos termos revistos."
    )
}

/**
 * Adds the support card as the last item of the TERMS list.
 */
private val pmLabsContactCardLambda: @Composable LazyItemScope.() -> Unit = {
    PMLabsContactCard()
}

/**
 * The privacy tab numbers its sections from 1 again; like the terms sections, each number is fixed
 * in its title string.
 */
private val privacy1NoDataLambda: @Composable LazyItemScope.() -> Unit = {
    LegalSectionItem(
        Icons.Default.Lock,
        "1. Sem Recolha de Dados Pessoais",
        "A aplicação Tracking Comboios foi desenhada segundo o princípio da Privacidade por Conceção. Não requer criação de conta, endereço de email, identificadores biométricos nem qualquer outro dado pessoal. Não recolhemos nem armazenamos dados individuais em servidores remotos."
    )
}

private val privacy2GpsLambda: @Composable LazyItemScope.() -> Unit = {
    LegalSectionItem(
        Icons.Default.GpsFixed,
        "2. Localização GPS (Estritamente Local)",
        "O acesso à localização GPS é estritamente opcional. Quando autorizado, é processado única e exclusivamente na memória local do próprio telemóvel para posicionar o mapa e ordenar as estações mais próximas. As coordenadas geográficas nunca são transmitidas para o exterior, nunca são gravadas em bases de dados e não são partilhadas com terceiros."
    )
}

private val privacy3PublicLambda: @Composable LazyItemScope.() -> Unit = {
    LegalSectionItem(
        Icons.Default.Public,
        "3. Comunicações com Fontes Públicas",
        "A aplicação efetua pedidos diretos de rede para obter informação em tempo real dos serviços públicos de circulação (Infraestruturas de Portugal, CP e Fertagus). Estas comunicações servem unicamente para transferir os dados operacionais necessários à renderização do mapa e horários."
    )
}

private val privacy4PreferencesLambda: @Composable LazyItemScope.() -> Unit = {
    LegalSectionItem(
        Icons.Default.Storage,
        "4. Preferências Locais no Dispositivo",
        "Definições como o tema visual (Claro/Escuro), o operador predefinido e a resposta háptica são armazenadas de forma segura e local nas preferências do dispositivo (SharedPreferences), sem qualquer sincronização com nuvens externas."
    )
}

private val privacy5RightsLambda: @Composable LazyItemScope.() -> Unit = {
    LegalSectionItem(
        Icons.Default.Security,
        "5. Direitos e Controlo (RGPD)",
        "Em conformidade com o Regulamento Geral sobre a Proteção de Dados (RGPD), o utilizador retém total soberania. Pode a qualquer momento gerir, restringir ou revogar as permissões de localização acedendo às Definições do sistema operativo Android."
    )
}

/**
 * Adds the commitment card as the last item of the PRIVACY list.
 */
private val privacyCommitmentCardLambda: @Composable LazyItemScope.() -> Unit = {
    PMLabsPrivacyCommitmentCard()
}

/**
 * Body of the warning card. It brings its own 14dp padding because LegalCard adds none. It reads
 * error colors from MaterialTheme when it composes, so it follows a theme change.
 */
private val legalWarningCardLambda: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The null description marks the icon as decorative, because the title next to it already
        // states the warning.
        Icon(Icons.Default.WarningAmber, null, Modifier.size(22.dp), MaterialTheme.colorScheme.error)
        Column {
            Text(
                "Aviso Legal Importante",
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
            // Uses the same 4dp gap between title and body as LegalSectionItem, so cards and
            // sections line up visually.
            Spacer(Modifier.height(4.dp))
            Text(
                "Esta aplicação não substitui os avisos sonoros e os painéis de informação ao público nas estações ferroviárias. Confirme sempre a via e o horário antes de embarcar.",
                color = MaterialTheme.colorScheme.onSurface,
                lineHeight = 18.sp,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Body of the commitment card, which is shown at the end of the PRIVACY tab through the wrapper
 * further down.
 */
private val pmLabsCommitmentCardLambda: @Composable () -> Unit = {
    Column(modifier = Modifier.padding(14.dp)) {
        Text(
            "Compromisso Aurora Dev",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Desenvolvido de forma autónoma com foco na transparência e no respeito pela privacidade dos passageiros. Toda a tecnologia opera sem venda, recolha ou partilha de dados pessoais.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            lineHeight = 18.sp,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Body of the support card, which is shown at the end of the TERMS tab through the wrapper further
 * down.
 */
private val pmLabsSupportCardLambda: @Composable () -> Unit = {
    Column(modifier = Modifier.padding(14.dp)) {
        Text(
            "Aurora Dev - Informações & Suporte",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
        Spacer(Modifier.height(4.dp))
        // The "\n" and bullet characters lay the contact lines out one per row. This is a plain
        // Text with no link handling, so nothing in it is clickable.
        Text(
            "Para esclarecimentos jurídicos ou apoio técnico à aplicação:\n• Correio eletrónico: suporte@auroradev.example\n• Plataforma institucional: https://auroradev.example",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            lineHeight = 18.sp,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
//  Legal sheet
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Bottom sheet with the terms and the privacy policy, one tab each, opened on [tab]. The chosen
 * tab survives recreation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LegalTermsDialog(tab: LegalTab, onDismiss: () -> Unit) {
    // The tab argument is only the initial value. While this composable stays in the composition,
    // a new tab passed by the caller does not change the selection.
    var selectedTab by rememberSaveable { mutableStateOf(tab) }

    // The sheet calls onDismissRequest on a swipe down or a tap on the scrim. It keeps showing
    // until the caller stops composing LegalTermsDialog.
    ModalBottomSheet(onDismissRequest = onDismiss, dragHandle = dragHandleLambda) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the title all the width the close button leaves, which pins the
            // button to the end of the row.
            Text("Informação Legal", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // The close icon, a swipe or scrim tap, and the accept button all invoke the same
            // onDismiss, so the caller cannot tell them apart.
            IconButton(onClick = onDismiss, content = closeIconLambda)
        }

        // Tabs are drawn in LegalTab.entries order, so a tab's ordinal equals its index in the
        // row. For example, the second entry has ordinal 1 and places the indicator under the
        // second tab. Reordering the enum moves the tabs and the indicator together.
        PrimaryTabRow(selectedTabIndex = selectedTab.ordinal) {
            // Clicking a tab writes selectedTab. That recomposes both the tab row and the when
            // branch that fills the list.
            LegalTab.entries.forEach { legalTab ->
                Tab(
                    selected = selectedTab == legalTab,
                    onClick = { selectedTab = legalTab },
                    text = { Text(legalTab.title) }
                )
            }
        }

        // The list takes the space left between the tabs and the button, so the button stays
        // visible below the scrolling text.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // The items have no keys, so Compose identifies them by position. Switching tabs swaps
            // the whole set of rows.
            when (selectedTab) {
                LegalTab.TERMS -> {
                    // The TERMS tab has eight items: the warning card first, then sections 1 to 6,
                    // then the support card.
                    item(content = disclaimerNoticeLambda)
                    item(content = section1AcceptanceLambda)
                    item(content = section2DisclaimerLambda)
                    item(content = section3IndicativeLambda)
                    item(content = section4LiabilityLambda)
                    item(content = section5CopyrightLambda)
                    item(content = section6UpdatesLambda)
                    // The support card stays last, so its contact details appear after section 6.
                    item(content = pmLabsContactCardLambda)
                }
                // The PRIVACY tab has six items: sections 1 to 5, then the commitment card.
                LegalTab.PRIVACY -> {
                    item(content = privacy1NoDataLambda)
                    item(content = privacy2GpsLambda)
                    item(content = privacy3PublicLambda)
                    item(content = privacy4PreferencesLambda)
                    item(content = privacy5RightsLambda)
                    item(content = privacyCommitmentCardLambda)
                }
            }
        }

        // The button sits outside the LazyColumn, so it does not scroll. Its onDismiss only closes
        // the sheet and reports no separate acceptance.
        Button(
            onClick = onDismiss,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 12.dp),
            content = acceptButtonTextLambda
        )
    }
}

/**
 * One numbered section: its icon beside the title and body, top-aligned like the warning card.
 */
@Composable
private fun LegalSectionItem(icon: ImageVector, title: String, body: String) {
    // Top alignment keeps the icon level with the title when the body wraps onto many lines.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Section icons use the primary color, while the warning card uses the error color, which
        // sets the warning apart from ordinary sections.
        Icon(icon, null, Modifier.size(22.dp), MaterialTheme.colorScheme.primary)
        Column {
            // The title uses titleSmall in bold and the body uses bodyMedium in onSurfaceVariant.
            // This gives the heading more emphasis than the paragraph under it.
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            Text(
                body,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * The warning uses the errorContainer background, while the two other cards use surfaceVariant.
 */
@Composable
private fun LegalDisclaimerNotice() = LegalCard(MaterialTheme.colorScheme.errorContainer, legalWarningCardLambda)

/**
 * Pairs the support card body with a surfaceVariant background for the end of the TERMS tab.
 */
@Composable
private fun PMLabsContactCard() = LegalCard(MaterialTheme.colorScheme.surfaceVariant, pmLabsSupportCardLambda)

/**
 * Pairs the commitment card body with a surfaceVariant background for the end of the PRIVACY tab.
 */
@Composable
private fun PMLabsPrivacyCommitmentCard() = LegalCard(MaterialTheme.colorScheme.surfaceVariant, pmLabsCommitmentCardLambda)

/**
 * Shared frame for every card in the sheet: full width, 12dp rounded corners, and the given
 * background color. It adds no padding, so each body lambda pads itself.
 */
@Composable
private fun LegalCard(color: Color, content: @Composable () -> Unit) {
    // Surface derives a default content color from the background. The card bodies set explicit
    // colors on their texts and icon, so that default does not show through.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = color,
        content = content
    )
}
