// Stand-in for the player SDK's listener base (com.iwedia.iwp), not the real one: every callback is
// empty, as a listener base has, and the data classes carry the fields that the adapter reads.
package com.iwedia.iwp

/**
 * A subclass overrides only the callbacks it handles, and the rest stay no-ops. The nested data
 * classes only hold values, and Error_data's track_id and player default to 0 when a caller leaves
 * them out.
 */
open class IPlayer_listener {
    class Callback_data
    class State_changed_data(val old_state: Player_state, val new_state: Player_state)
    class Error_data(val exception: Exception_holder, val track_id: Int = 0, val player: Int = 0)
    class Stall_start_data(val reason: String)
    class Current_position_data(val current_position: Time)
    class Downloaded_data(val uri: String, val size: Long, val ip_addr: String = "")
    class Renderer_state_data(val old_state: Int, val new_state: Int, val renderer_type: Int)
    class Live_edge_data(val direction: Int)
    class Format_changed_data(val media_path_id: Int, val media_format: IPlayer.Media_format)

    open fun on_first_frame_rendered(data: Callback_data) {}
    open fun on_end_of_stream(data: Callback_data) {}
    open fun on_state_changed(data: State_changed_data) {}
    open fun on_error(data: Error_data) {}
    open fun on_renderer_state_changed(data: Renderer_state_data) {}
    open fun on_live_edge_cross_detected(data: Live_edge_data) {}
    open fun on_instant_seek_buffer_full(id: Int) {}
    open fun on_buffer_empty(id: Int) {}
    open fun on_manifest_load_error(data: Error_data) {}
    open fun on_manifest_parse_error(data: Error_data) {}
    open fun on_manifest_update_error(data: Error_data) {}
    open fun on_manifest_downloaded(data: Downloaded_data) {}
    open fun on_segment_downloaded(data: Downloaded_data) {}
    open fun on_first_video_segment_downloaded(data: Downloaded_data) {}
    open fun on_output_format_changed(data: Format_changed_data) {}
    open fun on_greater_duration(data: Callback_data) {}
    open fun on_seek_to_position(time_position: Long) {}
    open fun on_playback_speed_changed(playback_speed: Float) {}
    open fun on_new_period(data: Callback_data) {}
    open fun on_period_finished(data: Callback_data) {}
    open fun on_stream_encrypted(is_encrypted: Boolean) {}
    open fun on_passthrough_mode(is_passthrough_mode: Boolean) {}
    open fun on_subtitle_enabled() {}
    open fun on_subtitle_disabled() {}
    open fun on_behind_timestamp_range() {}
    open fun on_stall_start(data: Stall_start_data) {}
    open fun on_stall_stop(data: Callback_data) {}
    open fun on_seek_completed(data: Callback_data) {}
    open fun on_current_position_changed(currentPositionData: Current_position_data) {}
}
