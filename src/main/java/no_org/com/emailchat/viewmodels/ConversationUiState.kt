package no_org.com.emailchat.viewmodels

import no_org.com.emailchat.services.ConversationHeaderSnapshot
import no_org.com.emailchat.services.ConversationRowSnapshot

/**
 * 채팅 탭 UI 스냅샷.
 *
 * @param header 대화 헤더. 없으면 `null`.
 * @param rows 행 스냅샷 목록.
 * @param isLoadingInitial 초기 로드 중이면 `true`.
 * @param isPaginating 과거 페이지 로드 중.
 * @param hasOlderMessages 위로 이어서 불러올 과거가 있을 가능성.
 * @param errorMessage 일시적 오류 표시용(선택).
 */
data class ConversationUiState(
    val header: ConversationHeaderSnapshot? = null,
    val rows: List<ConversationRowSnapshot> = emptyList(),
    val isLoadingInitial: Boolean = true,
    val isPaginating: Boolean = false,
    val hasOlderMessages: Boolean = false,
    val errorMessage: String? = null,
    /** 메시지 전송 중. */
    val isSending: Boolean = false,
    /** 직전 전송 실패 시 표시할 메시지(선택적). */
    val sendErrorMessage: String? = null,
    /** 새 아이템을 붙일 때 바뀌는 스크롤 트리거 값. */
    val appendScrollRequest: Long = 0L,
)
