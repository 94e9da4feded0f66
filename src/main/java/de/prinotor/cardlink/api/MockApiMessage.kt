/*
 * Holds canned server messages as ready-made text frames. The mock connector pushes them into its
 * state flow in the order its answer tables list them. READY marks the connection as open. The
 * other frames stand for the server's replies to registration and to APDU responses. Their payload
 * fields are kept as opaque encoded strings, exactly as the client would receive them.
 */
package de.prinotor.cardlink.api

import io.ktor.websocket.Frame

class MockApiMessage {

    /**
     * The constants live on the companion, so each frame is one shared instance. A StateFlow skips
     * a value equal to the one it already holds, so setting the flow to the instance that is
     * already current emits nothing.
     */
    companion object {
        val READY = Frame.Text("ready")

        /**
         * Array form: the typed message object comes first, then two id strings. The first id also
         * appears in PROGRESS_INFO1, PROGRESS_INFO2 and ERX, so the happy-path sequence stays on
         * one session.
         */
        val SEND_APDU = Frame.Text("""[{"type":"sendAPDU","payload":"eyJjYXJkU2Vzc2lvbklkIjoiMmY5NzM4MGYtZWVkZi00ZGQ0LWI3YjAtZjg2N2UzMzFhMzYxIiwiYXBkdSI6IkFJZ0FBQmlBSjJpREVRQUFGWlpZWVdpVWZ5QndoMTNwWDFrNmY3SUEifQ=="},"2f97380f-eedf-4dd4-b7b0-f867e331a361","b2111279-0bad-4714-89d2-49312e7a5494"]""")

        /**
         * Progress frames carry only one id after the message object, unlike SEND_APDU and ERX,
         * which carry two.
         */
        val PROGRESS_INFO1 = Frame.Text("""[{"type":"progressInfo","payload":"eyJjYXJkU2Vzc2lvbklkIjoiMmY5NzM4MGYtZWVkZi00ZGQ0LWI3YjAtZjg2N2UzMzFhMzYxIiwiaW5mbyI6IkRhdGVuIHdlcmRlbiBnZWxlc2VuIn0="},"2f97380f-eedf-4dd4-b7b0-f867e331a361"]""")
        val PROGRESS_INFO2 = Frame.Text("""[{"type":"progressInfo","payload":"eyJjYXJkU2Vzc2lvbklkIjoiMmY5NzM4MGYtZWVkZi00ZGQ0LWI3YjAtZjg2N2UzMzFhMzYxIiwiaW5mbyI6IlNJQ0NUIFNpbXVsYXRvciJ9"},"2f97380f-eedf-4dd4-b7b0-f867e331a361"]""")
        val ERX = Frame.Text("""[{"type":"erx","payload":"eyJlcngiOlt7InByZXNjcmlwdGlvbklkIjoiMTYwLjAwMC4yMjYuNzc5LjA3OS42MiIsImFjY2Vzc0NvZGUiOiJhZDVjOTBlZjEzYTQxOTA0ZTEzODk5ZjE3ODJjNTlkOTk2OGUwM2UwMmQ3ZDkyYTFhMGFlZDMwZmY2M2I3NTk5IiwidG9rZW4iOiJUYXNrLzE2MC4wMDAuMjI2Ljc3OS4wNzkuNjIvJGFjY2VwdD9hYz1hZDVjOTBlZjEzYTQxOTA0ZTEzODk5ZjE3ODJjNTlkOTk2OGUwM2UwMmQ3ZDkyYTFhMGFlZDMwZmY2M2I3NTk5In0seyJwcmVzY3JpcHRpb25JZCI6IjE2MC4wMDAuMjI2Ljc3OS4wOTcuMDgiLCJhY2Nlc3NDb2RlIjoiM2NhMjNmNjVhNzNiNTZlODAwM2I0MjM3OGNjOWJjNDA3N2U1YmRjN2I5NWFmNzRhOGE4NDczZjc4ZDM4M2RmNiIsInRva2VuIjoiVGFzay8xNjAuMDAwLjIyNi43NzkuMDk3LjA4LyRhY2NlcHQ/YWM9M2NhMjNmNjVhNzNiNTZlODAwM2I0MjM3OGNjOWJjNDA3N2U1YmRjN2I5NWFmNzRhOGE4NDczZjc4ZDM4M2RmNiJ9LHsicHJlc2NyaXB0aW9uSWQiOiIxNjAuMDAwLjIyNi43NzkuMTMyLjk3IiwiYWNjZXNzQ29kZSI6IjQ2Y2Y0NDBkY2VmNGY4ZmYyMWJhYmM5MGVmMWRkZjllYzQ0NGQwOTcwZGY1NzgwZWI3MmQwMmQ0YTJhZWNhY2UiLCJ0b2tlbiI6IlRhc2svMTYwLjAwMC4yMjYuNzc5LjEzMi45Ny8kYWNjZXB0P2FjPTQ2Y2Y0NDBkY2VmNGY4ZmYyMWJhYmM5MGVmMWRkZjllYzQ0NGQwOTcwZGY1NzgwZWI3MmQwMmQ0YTJhZWNhY2UifV0sImNhcmRTZXNzaW9uSWQiOiIyZjk3MzgwZi1lZWRmLTRkZDQtYjdiMC1mODY3ZTMzMWEzNjEifQ=="},"2f97380f-eedf-4dd4-b7b0-f867e331a361","fdd5a743-0c83-4829-84c8-095f74ca29f6"]""")

        /**
         * Its first id differs from the other array frames, so with UNLINKED_MOCK_ANSWER the
         * unlink arrives for another session just before SEND_APDU.
         */
        val UNLINKED = Frame.Text("""[{"type":"unlinked","payload":"eyJjYXJkU2Vzc2lvbklkIjoiOWJhNDgzMjMtMmVmNS00Y2YzLWFlY2MtMjZhYWNjZmQ4ODEzIiwiZGF0ZSI6IjIwMjQtMTEtMDdUMTM6MTY6NDUuMzQ5WiJ9"},"9ba48323-2ef5-4cf3-aecc-26aaccfd8813","1658a13c-3ce5-4f0f-a001-336506f57d0a"]""")

        /**
         * The tasklist error frames are a bare object with no trailing ids, a different top-level
         * shape from the array frames above.
         */
        val TASKLIST_ERROR = Frame.Text("""{"type":"receiveTasklistError","payload":"eyJjYXJkU2Vzc2lvbklkIjoiZWFmMmQ0ZmQtOTg0NS00OTIzLTlmNTktMDIyYWI3NmUwMzUwIiwic3RhdHVzIjo4LCJlcnJvcm1lc3NhZ2UiOiJDYXJkIFNlc3Npb24gdGltZWQgb3V0LiJ9"}""")

        val TASKLIST_ERROR_500 = Frame.Text("""{"type":"receiveTasklistError","payload":"eyJjYXJkU2Vzc2lvbklkIjogInNlc3Npb25JZCIsInN0YXR1cyI6IDUwMCwidGlzdGF0dXMiOiAiSy45MDAiLCJlcnJvcm1lc3NhZ2UiOiAiUmVhZFZTRCBFcnJvciIsInJvb3RjYXVzZSI6ICJQTl9SZXN1bHQzIiwic2Vzc2lvbkNyZWF0aW9uRGF0ZSI6ICIyMDI0LTA1LTE2VDE0OjM5OjA2WiIsImVycm9yUmVhc29uIjogInNvbWVSZWFzb24iLCJlcnJvclR5cGUiOiAiZXJ4LXNlcnZpY2UuZXJyb3IuZWdrbmZjLXJlY2VpdmV0YXNrbGlzdC1ub24tc3VjY2Vzcy1zdGF0dXMifQ=="}""")

        /**
         * Same text as TASKLIST_ERROR_500, character for character.
         */
        val TASKLIST_ERROR_PNRESULT3 = Frame.Text("""{"type":"receiveTasklistError","payload":"eyJjYXJkU2Vzc2lvbklkIjogInNlc3Npb25JZCIsInN0YXR1cyI6IDUwMCwidGlzdGF0dXMiOiAiSy45MDAiLCJlcnJvcm1lc3NhZ2UiOiAiUmVhZFZTRCBFcnJvciIsInJvb3RjYXVzZSI6ICJQTl9SZXN1bHQzIiwic2Vzc2lvbkNyZWF0aW9uRGF0ZSI6ICIyMDI0LTA1LTE2VDE0OjM5OjA2WiIsImVycm9yUmVhc29uIjogInNvbWVSZWFzb24iLCJlcnJvclR5cGUiOiAiZXJ4LXNlcnZpY2UuZXJyb3IuZWdrbmZjLXJlY2VpdmV0YXNrbGlzdC1ub24tc3VjY2Vzcy1zdGF0dXMifQ=="}""")

        val TASKLIST_ERROR_EMPTY_ERROR = Frame.Text("""{"type":"receiveTasklistError","payload":"eyJjYXJkU2Vzc2lvbklkIjogInNlc3Npb25JZCIsInN0YXR1cyI6IDUwMCwidGlzdGF0dXMiOiAiRXJyb3IiLCJlcnJvcm1lc3NhZ2UiOiAiRXJyb3IiLCJyb290Y2F1c2UiOiAiRXJyb3IifQ=="}""")

        /**
         * Here the array starts with a bare payload string rather than a typed object. The message
         * type is not visible at the top level, only the trailing id is.
         */
        val GENERIC_ERROR = Frame.Text("""["eyJlcnJvciI6eyJtZXNzYWdlIjoiTGltaXQgb2YgdW5pcXVlIHJlZ2lzdGVyZWQgSUNDU05zIGlzIDEwIiwiY29kZSI6IkUwMDMiLCJuYW1lIjoiQ2FyZFNlc3Npb25HZW5lcmljRXJyb3IuTElNSVRfT0ZfSUNDU05fUkVBQ0hFRCJ9LCJjYXJkU2Vzc2lvbklkIjoiMTIzIiwidHlwZSI6ImdlbmVyaWNFcnJvciJ9","d13224cb-e919-48e2-a11f-4fb714e0d97b"]""")
    }
}
